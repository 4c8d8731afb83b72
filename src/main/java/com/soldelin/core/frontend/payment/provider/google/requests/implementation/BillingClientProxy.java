/*
 * Forwards each IBillingClientProxy call to the one BillingClient passed in at construction, first
 * turning plain arguments into the library's parameter builders: product type strings, product id
 * lists and purchase tokens. Query, acknowledge and consume calls are asynchronous and report to
 * the listener the caller passes, which the request classes implement themselves. The two billing
 * flow methods instead return the launch result directly. Both build their single-product list
 * through createProductDetailsParams.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;

import java.util.ArrayList;
import java.util.List;

public class BillingClientProxy implements IBillingClientProxy {

    /**
     * The wrapped client, assigned only in the constructor, so every call goes to the same
     * instance that startConnection and endConnection act on.
     */
    private BillingClient billingClient;

    public BillingClientProxy(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        billingClient.startConnection(listener);
    }

    @Override
    public void endConnection() {
        billingClient.endConnection();
    }

    @Override
    public boolean isReady() {
        return billingClient.isReady();
    }

    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        // productType is a BillingClient.ProductType value; one query covers one type, so
        // PendingPurchasesRequest passes INAPP first and SUBS second in separate calls.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(params, listener);
    }

    @Override
    public void queryProductDetailsAsync(List<String> skuList, String productType, ProductDetailsResponseListener listener) {

        // Every id gets the same productType, so in-app and subscription ids need separate calls;
        // for example ids a and b with SUBS yield two Product entries, both SUBS, sent in one
        // query.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : skuList) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build();
            products.add(product);
        }

        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(productDetailsParams, listener);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails) {

        // The flow carries exactly one product, the one given.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = createProductDetailsParams(productDetails);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();

        return billingClient.launchBillingFlow(activity, flowParams);
    }

    @Override
    public BillingResult startUpdateSubscription(Activity activity, ProductDetails productDetails, String oldPurchaseToken) {

        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = createProductDetailsParams(productDetails);

        // Every subscription switch made through this proxy takes effect at once, and the new price
        // is charged from the next renewal; oldPurchaseToken names the subscription being replaced.
        BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
                .build();

        // The same single-product list as launchBillingFlow plus the replacement rules, so the
        // purchase launches as a switch away from the subscription named by oldPurchaseToken.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .setSubscriptionUpdateParams(updateParams)
                .build();

        return billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Wraps productDetails in a one-element list; the offer token is the same fixed value for
     * every product rather than one read from productDetails.
     */
    private List<BillingFlowParams.ProductDetailsParams> createProductDetailsParams(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();

        productDetailsParams.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken("")
                        .build());
        return productDetailsParams;
    }

    @Override
    public void requestPurchaseHistory(String productType, PurchaseHistoryResponseListener listener) {
        // Builds history params for a single product type, in the same way as queryPurchasesAsync.
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchaseHistoryAsync(params, listener);
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Returns the check synchronously; PendingPurchasesRequest compares its response code with
        // OK for FeatureType.SUBSCRIPTIONS before querying subscription purchases.
        return billingClient.isFeatureSupported(feature);
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        // ConsumeRequest takes this path for subscription purchases, and the outcome arrives in
        // the listener's onAcknowledgePurchaseResponse.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, listener);
    }

    @Override
    public void consumePurchase(String purchaseToken, ConsumeResponseListener listener) {
        // ConsumeRequest uses this for every non-subscription purchase; the listener's
        // onConsumeResponse also receives the purchase token.
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(params, listener);
    }

}
