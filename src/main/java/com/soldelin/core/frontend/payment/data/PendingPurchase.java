/*
 * Gathers the mutable state of a purchase in progress: product, provider receipt, payment session,
 * raw provider data and a validation flag. Callers fill the public fields over time, and the
 * methods derive the product id, check the receipt's required parts and report subscription
 * status.
 */
package com.soldelin.core.frontend.payment.data;

import java.util.Objects;

public class PendingPurchase {

    public boolean IsValidationRequested;
    /**
     * Fallback id given at construction; read it through getProductIdentifier, which prefers the
     * attached product's id.
     */
    protected String productIdentifier;
    public PaymentProduct Product;
    public ProviderReceipt ProviderReceipt;
    public PaymentSession Session;
    public String ProviderPurchaseData;

    PendingPurchase() {
    }

    public PendingPurchase(String productIdentifier, ProviderReceipt providerReceipt) {
        ProviderReceipt = providerReceipt;
        this.productIdentifier = productIdentifier;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        PendingPurchase that = (PendingPurchase) other;

        // IsValidationRequested is boxed here and compared by value. Since every field is mutable,
        // changing one after storing the object in a hash-based collection changes its hash and
        // breaks lookup.
        return equals(Product, that.Product) &&
                equals(ProviderReceipt, that.ProviderReceipt) &&
                equals(Session, that.Session) &&
                equals(ProviderPurchaseData, that.ProviderPurchaseData) &&
                equals(productIdentifier, that.productIdentifier) &&
                equals(IsValidationRequested, that.IsValidationRequested);
    }

    private boolean equals(Object firstObj, Object secondObj) {
        return (firstObj == secondObj || (firstObj != null && firstObj.equals(secondObj)));
    }

    public String getProductIdentifier() {
        // Example: with a Product whose id is "gold" this returns "gold"; with no product, or a
        // product with an empty id, it returns the constructor's identifier.
        return (Product != null && ! Product.ProductIdentifier.isEmpty()) ? Product.ProductIdentifier : productIdentifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Product, ProviderReceipt, Session, productIdentifier, ProviderPurchaseData, IsValidationRequested);
    }

    /**
     * The id is always required; token and signature only when their flag is set. A receipt made
     * with only an id passes with both flags false and fails if either flag is true.
     */
    public boolean isReceiptValid(boolean tokenMandatory, boolean signatureMandatory) {
        if (ProviderReceipt == null) return false;

        boolean idValid =  ProviderReceipt.Id != null && !ProviderReceipt.Id.isEmpty(),
                tokenValid = !tokenMandatory || (ProviderReceipt.Token != null && !ProviderReceipt.Token.isEmpty()),
                signatureValid =  !signatureMandatory || (ProviderReceipt.Signature != null && !ProviderReceipt.Signature.isEmpty());

        return idValid && tokenValid && signatureValid;

    }

    public boolean isSubscription() {
        return Product != null && Product.isSubscription();
    }

    @Override
    public String toString() {
        return "PendingPurchase{" +
                "\n\tProduct=" + Product +
                ",\n\tProductIdentifier=" + productIdentifier +
                ",\n\tProviderReceipt=" + ProviderReceipt +
                ",\n\tSession=" + Session +
                ",\n\tProviderPurchaseData=" + ProviderPurchaseData +
                ",\n\tIsValidationRequested=" + IsValidationRequested +
                '}';
    }
}
