// Stand-in for Google Play Billing's client (a billing service, not served by Maven Central); see
// README. Called members only. Its store sells the products of catalogue.json beside it and answers
// unpaid: a launched purchase flow comes back cancelled, it holds no purchases, and consuming or
// acknowledging answers ITEM_NOT_OWNED. Like the real client it answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";

        private FeatureType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored, unlike the real builder, which needs it to reach the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * This is a no-op here. In the real library it turns on delivery of pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    /**
     * Ready is set at once and setup always reports OK. The real client becomes ready only after
     * it has connected to the Play billing service, and it can report a failed setup.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        // This is a fixed answer: only the two subscription features count as supported. The real
        // client asks the billing service what the device supports.
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature);
        return supported ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalogue()) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                    break;
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        final BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result, new ArrayList<>()));
    }

    /**
     * Starts the store's purchase screen for a catalogue product; nobody pays there, so the flow
     * comes back to the listener as cancelled by the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // Only the product IDs are checked here. The activity, offer token and subscription update
        // are ignored, whereas the real client shows the Play purchase screen in the given
        // activity.
        for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
            if (!isSold(productParams.productDetails)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Product is not sold");
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Purchase was not paid"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned") : disconnected();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned") : disconnected();
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private static boolean isSold(ProductDetails product) {
        for (ProductDetails details : catalogue()) {
            if (product != null && details.getProductId().equals(product.getProductId())) {
                return true;
            }
        }
        return false;
    }

    private static List<ProductDetails> catalogue;

    private static synchronized List<ProductDetails> catalogue() {
        if (catalogue == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                List<ProductDetails> products = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    products.add(new ProductDetails(entries.getJSONObject(i)));
                }
                catalogue = Collections.unmodifiableList(products);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("catalogue.json of the billing stand-in is unreadable", e);
            }
        }
        return catalogue;
    }
}
