package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.List;

/**
 * A success list holds in-app purchases first, then subscription purchases when those were
 * included; it may be empty.
 */
public interface IPendingPurchasesRequestCallbacks extends IGoogleRequestCallbacks {

    /**
     * Called when the pending purchases request is successful.
     *
     * @param pendingPurchases the success result.
     */
    void pendingPurchaseRequestSuccess(List<Purchase> pendingPurchases);

    /**
     * Called when the pending purchases request failed.
     *
     * @param error the found error.
     */
    void pendingPurchaseRequestFailed(PaymentError error);
}
