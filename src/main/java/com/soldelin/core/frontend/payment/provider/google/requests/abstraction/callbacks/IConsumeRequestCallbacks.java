package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * Both methods carry the purchase being consumed. On failure it is null when execute ran before
 * any purchase was set.
 */
public interface IConsumeRequestCallbacks extends IGoogleRequestCallbacks {

    /**
     * Successfully consumed the given purchase.
     * @param purchase the given purchase to consume.
     */
    void consumeRequestSuccess(PaymentPurchase purchase);

    /**
     * Failed to consume the given purchase.
     * @param error the error during the consuming
     * @param purchase the given purchase to consume.
     */
    void consumeRequestFailed(PaymentError error, PaymentPurchase purchase);
}
