package com.soldelin.core.frontend.payment.storage;

import android.app.Activity;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

/**
 * Keeps the payment session of each purchase across restarts of the app.
 */
public interface ISessionStorage {

    void initialize(Activity activity);

    PaymentSession get(PendingPurchase pendingPurchase);

    void add(PendingPurchase pendingPurchase);

    void remove(PendingPurchase pendingPurchase);
}
