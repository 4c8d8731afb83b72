package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IPendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which requests the pending purchases from Google.
 * <p>
 * In-app purchases are queried first; subscriptions follow when they are included.
 */
public class PendingPurchasesRequest extends AbstractGoogleRequest implements PurchasesResponseListener {

    private final String REQUEST_NAME = "PendingPurchaseRequest";
    private final IPendingPurchasesRequestCallbacks callbacks;
    /**
     * In Google Play Billing the consumables and subscriptions are using a different product type.
     * The purchases of each queried product type are collected here, so that the combined
     * information can be returned at once.
     */
    private final List<Purchase> pendingPurchases;
    /**
     * False unless set before execute; read on the in-app response to decide whether a
     * subscription query follows.
     */
    private boolean includeSubscriptions;
    /**
     * Type of the query in flight. Both queries answer through this same listener, so the response
     * uses this to tell which step it belongs to.
     */
    private String productType;

    public PendingPurchasesRequest(IBillingClientProxy billingClientProxy, IPendingPurchasesRequestCallbacks callbacks) {
        super(billingClientProxy);
        // Collects results across both queries and is never cleared, as the request runs once.
        this.pendingPurchases = new ArrayList<>();
        this.callbacks = callbacks;
    }

    /**
     * Setter when subscriptions needs to be included in the pending purchases request.
     * They will not be included by default, nor when the billing client does not support them
     * once the in-app purchases are received.
     *
     * @param includeSubscriptions true to include subscriptions, false otherwise.
     */
    public void setIncludeSubscriptions(boolean includeSubscriptions) {
        this.includeSubscriptions = includeSubscriptions;
    }

    @Override
    public void execute() {
        // A second execute fails through the callback without affecting the running query.
        if (isExecuted()) {
            abort(ErrorCodes.PaymentPendingPurchaseRequestInProgressError, "Pending purchase request is already in progress");
            return;
        }
        setExecuted();
        // In-app first; the subscription query is chained from its response, so the two queries
        // never overlap.
        requestPendingPurchasesInternal(BillingClient.ProductType.INAPP);
    }

    /**
     * Callback for receiving pending purchases.
     *
     * @param billingResult   the request result.
     * @param purchasesRaw the success result of the pending purchases.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesRaw) {
        final int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {

            Logger.debug(LoggerTag.Provider, productType + " pending purchases found: " + purchasesRaw.size());
            pendingPurchases.addAll(purchasesRaw);

            // Example: with subscriptions included, 2 in-app and 1 subscription purchase arrive as
            // one list of 3, in-app first.
            // Support is checked here, once the client is connected.
            if (includeSubscriptions && productType.equals(BillingClient.ProductType.INAPP)
                    && billingClientProxy.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                requestPendingPurchasesInternal(BillingClient.ProductType.SUBS);
            } else {
                // A copy is handed over, so the receiver cannot change the collected list.
                raiseSuccess(new ArrayList<>(pendingPurchases));
            }
        } else {
            // A failure in either step drops everything gathered so far; in-app purchases from a
            // successful first step are not reported.
            raiseFailed(new PaymentError(
                    ProviderGoogleUtils.getErrorCode(responseCode),
                    "Error requesting pending purchases. NativeErrorCode: " + responseCode + " Native Message: " + billingResult.getDebugMessage()));
        }
    }

    private void requestPendingPurchasesInternal(String type) {
        // Set before the query starts, so the response sees the type it answers.
        this.productType = type;
        billingClientProxy.queryPurchasesAsync(type, this);
    }

    // ==========================================================================================================================
    // Callback Methods
    // ==========================================================================================================================

    /**
     * When purchases are successfully loaded, this method is used for the callback.
     *
     * @param purchases the success result.
     */
    private void raiseSuccess(List<Purchase> purchases) {
        callbacks.pendingPurchaseRequestSuccess(purchases);
    }

    /**
     * Callback when the response wasn't successful.
     *
     * @param paymentError the found error.
     */
    @Override
    protected void raiseFailed(PaymentError paymentError) {
        this.callbacks.pendingPurchaseRequestFailed(paymentError);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return true;
    }

    @Override
    public String getName() {
        return REQUEST_NAME;
    }
}
