/*
 * Declares the payment-session operations: setting callbacks and the environment, creating,
 * updating and fetching sessions, and forwarding a provider's payment token. Every method returns
 * void. setCallbacks supplies the object that results can be reported to.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

public interface IPaymentSessionApi {

    void setCallbacks(IPaymentSessionApiCallbacks callbacks);

    void setEnvironment(PaymentEnvironment environment);

    void createSession(PaymentConfig paymentConfig, PaymentPurchase paymentPurchase, String receipt);

    void updateSession(PaymentPurchase paymentPurchase, String receipt);

    /**
     * Fetches a session using a pending purchase rather than a bare session id.
     */
    void getSession(PendingPurchase pendingPurchase);

    void sendProviderReceipt(PaymentPurchase paymentPurchase, String paymentId, String paymentToken);
}
