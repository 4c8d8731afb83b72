package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Interface for BillingClientProxy.
 * This class acts as proxy in front of the Google BillingClient.
 */
public interface IBillingClientProxy {

    /**
     * Proxy for BillingClient - {@link BillingClient#startConnection(BillingClientStateListener)}
     *
     * @param listener
     */
    void startConnection(BillingClientStateListener listener);

    /**
     * Proxy for BillingClient - {@link BillingClient#endConnection()}
     */
    void endConnection();

    /**
     * Proxy for BillingClient - {@link BillingClient#isReady()}
     *
     * @return
     */
    boolean isReady();

    /**
     * Proxy for BillingClient - {@link BillingClient#queryPurchasesAsync(QueryPurchasesParams, PurchasesResponseListener)}
     *
     * @param productType
     * @param listener
     */
    void queryPurchasesAsync(String productType, PurchasesResponseListener listener);

    /**
     * Proxy for BillingClient - {@link BillingClient#queryProductDetailsAsync(QueryProductDetailsParams, ProductDetailsResponseListener)}
     *
     * @param skuList
     * @param productType
     * @param listener
     */
    void queryProductDetailsAsync(List<String> skuList, String productType, ProductDetailsResponseListener listener);

    /**
     * Proxy for BillingClient - {@link BillingClient#launchBillingFlow(Activity, BillingFlowParams)}
     *
     * @param activity
     * @param productDetails
     * @return
     */
    BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails);

    /**
     * Launches the billing flow for productDetails as a replacement of the subscription that owns
     * oldPurchaseToken. Like launchBillingFlow, the returned result tells only whether the flow
     * could be started; the purchase outcome is not part of this return value.
     */
    BillingResult startUpdateSubscription(Activity activity, ProductDetails productDetails, String oldPurchaseToken);

    /**
     * Proxy for BillingClient - {@link BillingClient#queryPurchaseHistoryAsync(QueryPurchaseHistoryParams, PurchaseHistoryResponseListener)}
     *
     * @param productType
     * @param listener
     */
    void requestPurchaseHistory(String productType, PurchaseHistoryResponseListener listener);

    /**
     * Proxy for BillingClient - {@link BillingClient#isFeatureSupported(String)}
     *
     * @param feature
     * @return
     */
    BillingResult isFeatureSupported(String feature);

    /**
     * Proxy for BillingClient - {@link BillingClient#acknowledgePurchase(AcknowledgePurchaseParams, AcknowledgePurchaseResponseListener)}
     *
     * @param purchaseToken
     * @param listener
     */
    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener);

    /**
     * Proxy for BillingClient - {@link BillingClient#consumeAsync(ConsumeParams, ConsumeResponseListener)}
     *
     * @param purchaseToken
     * @param listener
     */
    void consumePurchase(String purchaseToken, ConsumeResponseListener listener);


}
