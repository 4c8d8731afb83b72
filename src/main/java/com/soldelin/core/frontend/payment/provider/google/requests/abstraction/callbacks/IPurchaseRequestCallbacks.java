package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * GoogleRequestFactory casts callbacks to this type for PURCHASE requests. Pending and cancelled
 * are reported apart from success and failure, and pending also carries the raw Google purchase.
 */
public interface IPurchaseRequestCallbacks extends IGoogleRequestCallbacks {

    /**
     * Successful purchase callback.
     * @param purchaseData the purchase information with the success state.
     */
    void purchaseRequestSuccess(PaymentPurchase purchaseData);

    /**
     * Failed purchase callback.
     * @param error the occured error, that caused the failure.
     * @param purchaseData the purchase information with the failed state.
     */
    void purchaseRequestFailed(PaymentError error, PaymentPurchase purchaseData);

    /**
     * Called when the purchase response of Google is pending, for example cash in store.
     * @param purchaseData purchase information with the pending state.
     * @param googlePurchase the original purchase information from Google.
     */
    void purchaseRequestPending(PaymentPurchase purchaseData, Purchase googlePurchase);

    /**
     * Called when the user aborts the purchase process in google.
     * @param purchaseData purchase data with CallbackData.
     */
    void purchaseRequestCancelled(PaymentPurchase purchaseData);
}
