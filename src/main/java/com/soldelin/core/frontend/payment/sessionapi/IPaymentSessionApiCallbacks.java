/*
 * The results of the payment-session backend calls. Creation and receipt sending report on a
 * PaymentPurchase, while session lookup reports on a PendingPurchase. Each result comes as a
 * success and failure pair.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

/**
 * Results of the {@link IPaymentSessionApi} calls. Session updates report nothing back.
 */
public interface IPaymentSessionApiCallbacks {

    void onSessionCreatedSuccess(SessionCreationResponse response, PaymentPurchase purchase);

    void onSessionCreatedFailed(PaymentError error, PaymentPurchase purchase);

    void onProviderReceiptSentSuccess(PaymentPurchase purchase);

    void onProviderReceiptSentFailed(PaymentError error, PaymentPurchase purchase);

    /**
     * Session lookup works on pending purchases, so both of its results hand back the
     * PendingPurchase the lookup was made for.
     */
    void onGetSessionSuccess(SessionGetResponse response, PendingPurchase purchase);

    void onGetSessionFailed(PaymentError error, PendingPurchase purchase);
}
