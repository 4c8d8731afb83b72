/*
 * Serves as the billing client factory for the payment tests. It keeps the listener the service
 * passes in and returns a BillingClientProxy whose purchase flow, purchase query and consume are
 * answered from the owned list. purchase() builds each purchase from JSON, numbered by a
 * per-instance counter, so order id, token, signature and time differ per purchase. Every answer
 * to a listener is posted to the main looper's handler, so it arrives only after the calling
 * method has returned and once that looper runs. Tests set purchaseState, launchResponse and
 * pendingHasOrderId before starting a purchase flow to choose its outcome.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.BillingClientProxy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tests only: the Play store where the buyer pays. It wraps the billing stand-in's client and
 * answers a purchase flow with a purchase in {@link #purchaseState} (or refuses to launch it with
 * {@link #launchResponse}), holds the purchases made, and consumes those it holds.
 */
class PaidStore implements IBillingClientFactory {

    /**
     * Synchronized because both the test thread and the proxy's methods add to it and remove from
     * it.
     */
    final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    int purchaseState = Purchase.PurchaseState.PURCHASED;
    int launchResponse = BillingResponseCode.OK;
    /** Whether a purchase that is still pending gets an order id; the store may give it none. */
    boolean pendingHasOrderId = true;
    /**
     * Set by createBillingClientProxy; tests call it directly to deliver a purchase update outside
     * a purchase flow.
     */
    PurchasesUpdatedListener listener;
    private int purchases;

    private static final Handler main = new Handler(Looper.getMainLooper());

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Example: the third purchase, built as pending with pendingHasOrderId false, gets token-3,
     * signature-3 and no orderId at all, because org.json's put with a null value removes the key.
     */
    Purchase purchase(String productId, int state, String developerPayload) throws Exception {
        int n = ++purchases;
        JSONObject json = new JSONObject().put("orderId", state == Purchase.PurchaseState.PENDING && !pendingHasOrderId ? null : "GPA." + n).put("purchaseToken", "token-" + n)
                .put("productIds", new JSONArray().put(productId)).put("purchaseState", state)
                .put("purchaseTime", 1700000000000L + n).put("developerPayload", developerPayload);
        return new Purchase(json.toString(), "signature-" + n);
    }

    @Override
    public IBillingClientProxy createBillingClientProxy(Activity activity, PurchasesUpdatedListener listener) {
        this.listener = listener;
        BillingClient client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(listener).build();
        return new BillingClientProxy(client) {
            @Override
            public BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails) {
                // A refused launch returns the code as it is, creates no purchase and sends no
                // update.
                if (launchResponse != BillingResponseCode.OK) {
                    return result(launchResponse);
                }
                try {
                    Purchase purchase = purchase(productDetails.getProductId(), purchaseState, "");
                    // Added before the update is posted, so a query or consume the update triggers
                    // already finds it.
                    owned.add(purchase);
                    main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
                } catch (Exception e) {
                    // purchase() declares Exception for the JSON building; rethrowing as
                    // AssertionError fails the test.
                    throw new AssertionError(e);
                }
                return result(BillingResponseCode.OK);
            }

            @Override
            public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
                // Only in-app products are held, so a subscription query gets an empty list. The
                // copy is taken now, so the answer reflects owned at query time, not at delivery.
                List<Purchase> held = productType.equals(BillingClient.ProductType.INAPP) ? new ArrayList<>(owned) : new ArrayList<>();
                main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held));
            }

            @Override
            public void consumePurchase(String purchaseToken, ConsumeResponseListener consumeListener) {
                // Removes every purchase with this token. The answer is OK if one was removed and
                // ITEM_NOT_OWNED otherwise, so a second consume of the same token is refused.
                boolean held = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
                main.post(() -> consumeListener.onConsumeResponse(result(held ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), purchaseToken));
            }
        };
    }
}
