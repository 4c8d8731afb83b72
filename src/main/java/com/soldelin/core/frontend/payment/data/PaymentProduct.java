/*
 * Describes a purchasable product as immutable fields: identifier, integer price, currency,
 * localized price text, title, description and a product type. Equality, hashing and toString all
 * cover every field, and isSubscription reads the type.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentProductType;

import java.util.Objects;

public class PaymentProduct {

    public final String ProductIdentifier;
    public final int PriceInCents;
    public final String LocalizedTitle;
    public final String Description;
    public final String LocalizedPrice;
    public final String CurrencyCode;
    public final PaymentProductType ProductType;

    /**
     * Placeholder product with empty strings, zero price and Consumable type, reachable only from
     * this package.
     */
    PaymentProduct() {
        this("", PaymentProductType.Consumable, 0,"","","","");
    }

    /**
     * Parameter order differs from field order: type comes second and price third, then currency,
     * localized price, title and description, so positional calls must follow this signature.
     */
    public PaymentProduct(String productIdentifier, PaymentProductType productType, int priceInCents, String currencyCode, String localizedPrice, String localizedTitle, String description) {
        this.PriceInCents = priceInCents;
        this.ProductIdentifier = productIdentifier;
        this.LocalizedTitle = localizedTitle;
        this.Description = description;
        this.LocalizedPrice = localizedPrice;
        this.CurrencyCode = currencyCode;
        this.ProductType = productType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        PaymentProduct product = (PaymentProduct) other;

        // Matches only when all seven fields match; the enum and the int are compared with ==,
        // strings through the null-tolerant helper below, so two products with null titles still
        // count as equal.
        return PriceInCents == product.PriceInCents &&
                equals(ProductIdentifier, product.ProductIdentifier) &&
                equals(LocalizedTitle, product.LocalizedTitle) &&
                equals(Description, product.Description) &&
                equals(LocalizedPrice, product.LocalizedPrice) &&
                equals(CurrencyCode, product.CurrencyCode) &&
                ProductType == product.ProductType;
    }

    private boolean equals(Object firstObj, Object secondObj) {
        return (firstObj == secondObj || (firstObj != null && firstObj.equals(secondObj)));
    }
    @Override
    public int hashCode() {
        return Objects.hash(ProductIdentifier, LocalizedTitle, Description, PriceInCents, LocalizedPrice, CurrencyCode, ProductType);
    }

    /**
     * True only for the Subscription type; Consumable or a null type gives false.
     */
    public boolean isSubscription(){
        return ProductType == PaymentProductType.Subscription;
    }

    @Override
    public String toString() {
        return "PaymentProduct{" +
                "ProductIdentifier='" + ProductIdentifier + '\'' +
                ", LocalizedTitle='" + LocalizedTitle + '\'' +
                ", Description='" + Description + '\'' +
                ", PriceInCents=" + PriceInCents +
                ", LocalizedPrice='" + LocalizedPrice + '\'' +
                ", CurrencyCode='" + CurrencyCode + '\'' +
                ", PaymentProductType=" + ProductType +
                '}';
    }
}
