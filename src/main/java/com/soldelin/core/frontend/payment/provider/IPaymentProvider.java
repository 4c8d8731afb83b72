/*
 * Declares the contract a store-specific payment backend fulfils: it is set up with an Activity
 * and a callbacks object, connects to its store, fetches and caches products by id, starts
 * purchases, reports pending ones, consumes them, and builds a JSON receipt payload for them.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface IPaymentProvider {

    String getProviderName();

    void initialize(Activity activity, IPaymentProviderCallbacks callbacks);

    boolean isServiceAvailable();

    boolean isSubscriptionsSupported();

    void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions);

    void connect();

    boolean isConnected();

    void disconnect();

    int getProductsAmount();

    PaymentProduct getProduct(String productId);

    void requestProducts(List<String> productIds);

    void requestProducts(List<String> productIds, boolean validate);

    void requestPendingPurchases();

    void purchase(PaymentPurchase purchase);

    /**
     * The overload that also takes the product lets the caller supply it directly, instead of only
     * the purchase.
     */
    void purchase(PaymentPurchase purchase, PaymentProduct product);

    boolean canConsumePurchase(PaymentPurchase purchase);

    void consume(PaymentPurchase purchase);

    /**
     * Building the payload can fail with a JSONException, which the caller must handle.
     */
    JSONObject createReceiptPayloadJson(PaymentPurchase purchase)
            throws JSONException;
}
