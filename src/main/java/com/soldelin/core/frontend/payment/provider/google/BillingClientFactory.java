/*
 * Builds the Google Play billing client with pending purchases enabled and the given purchase
 * listener, then wraps it in a proxy. The proxy is returned behind its interface, so callers never
 * touch the client directly.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.BillingClientProxy;

public class BillingClientFactory implements IBillingClientFactory {
    @Override
    public IBillingClientProxy createBillingClientProxy(Activity activity, PurchasesUpdatedListener listener) {
        // Only the Activity's application context goes to the builder, and
        // enablePendingPurchases() is called because the billing library rejects build() without
        // it.
        final BillingClient billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases()
                .setListener(listener)
                .build();
        return new BillingClientProxy(billingClient);
    }
}
