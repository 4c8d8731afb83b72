// Stand-in for Google Play Billing (not served by Maven Central); see README. Called members only.
// Read from its JSON: orderId, purchaseToken, productIds, purchaseState (a PurchaseState value),
// purchaseTime, acknowledged, developerPayload.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** Null when the JSON has none, as for a purchase that is still pending. */
    public String getOrderId() {
        return json.has("orderId") ? json.optString("orderId") : null;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    /**
     * Returns the stored number as it stands, and 0 when it is absent; Play Billing's Purchase
     * instead reports PENDING only for a stored 4 and PURCHASED for anything else, absence
     * included.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson)
                && signature.equals(((Purchase) other).signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase" + originalJson;
    }
}
