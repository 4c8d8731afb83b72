/*
 * Lets code obtain a billing client proxy through an interface, so another factory can supply a
 * different one.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;

public interface IBillingClientFactory {
    IBillingClientProxy createBillingClientProxy(Activity activity, PurchasesUpdatedListener listener);
}
