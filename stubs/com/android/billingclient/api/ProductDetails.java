// Stand-in for Google Play Billing (not served by Maven Central); see README. Called members only.
// Made from an entry of the stand-in's catalogue.json.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final JSONObject entry;
    private final Price price;

    ProductDetails(JSONObject entry) throws JSONException {
        this.entry = entry;
        this.price = new Price(entry.getString("formattedPrice"), entry.getString("priceCurrencyCode"), entry.getLong("priceAmountMicros"));
    }

    public String getProductId() {
        return entry.optString("productId");
    }

    public String getProductType() {
        return entry.optString("type");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    /** The price of an in-app product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails(price) : null;
    }

    /** One offer with one pricing phase for a subscription; null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Real Play Billing lists every base plan and offer of a subscription, each with its own
        // pricing phases, such as a free trial before the regular price; this stub always gives
        // exactly one offer with one phase, priced like the catalogue entry.
        return BillingClient.ProductType.SUBS.equals(getProductType())
                ? Collections.singletonList(new SubscriptionOfferDetails(new PricingPhase(price))) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails" + entry;
    }

    static class Price {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        Price(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        Price(Price price) {
            this(price.formattedPrice, price.priceCurrencyCode, price.priceAmountMicros);
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(Price price) {
            super(price);
        }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(Price price) {
            super(price);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(PricingPhase phase) {
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
