/*
 * Extends a pending purchase with the signature, feature types, premium amount, bonus, locale and
 * tracking details of a payment. The shorter constructors chain into the thirteen-argument one,
 * which fills unset text with empty strings, numeric bonuses with zero and the one-time flag with
 * false. Equality requires the superclass to agree first and then compares the added fields
 * through a private helper that accepts nulls. The hash adds the superclass hash to a hash over
 * these fields and some inherited ones.
 */
package com.soldelin.core.frontend.payment.data;

import java.util.Arrays;

public class PaymentPurchase extends PendingPurchase
{
    public final String DeveloperPayload;
    public final String CrmTrackingId;
    public final Boolean OneTimeBonusApplicable;
    public final Integer MarketBonusPercental;
    public final Integer MarketBonusAbsolute;
    public final String Locale;
    public final String Signature;
    public final String FeatureMainType;
    public final String FeatureSubType;
    public final int PremiumAmount;
    public final Integer BonusPremiumAmount;
    public final String BonusExpiresAt;

    public PaymentPurchase() {
        this("", "", "", "", 0);
    }

    /**
     * Only the product identifier passes through the chain, so signature, feature types, premium
     * and bonuses start at their defaults. Product, Session, ProviderReceipt and
     * ProviderPurchaseData are then assigned from the source, and a null purchase throws
     * NullPointerException.
     */
    public PaymentPurchase(PendingPurchase purchase) {
        this(purchase.productIdentifier, "", "", "", 0);
        this.Product = purchase.Product;
        this.Session = purchase.Session;
        this.ProviderReceipt = purchase.ProviderReceipt;
        this.ProviderPurchaseData = purchase.ProviderPurchaseData;
    }

    public PaymentPurchase(String productIdentifier, String signature, String featureMainType, String featureSubType, int premiumAmount) {
        // Defaults are an empty payload, locale, tracking id and expiry, zero for both market
        // bonuses and the bonus premium, and false for the one-time bonus.
        this(productIdentifier, signature, featureMainType, featureSubType, premiumAmount, "", "", "", 0, 0, false, 0, "");
    }

    /**
     * The arguments are not in field order: marketBonusAbsolute comes before marketBonusPercental.
     * Both are Integer, so swapping them compiles without error.
     */
    public PaymentPurchase(String productIdentifier, String signature, String featureMainType, String featureSubType, int premiumAmount, String developerPayload, String locale, String crmTrackingId, Integer marketBonusAbsolute, Integer marketBonusPercental, Boolean oneTimeBonusApplicable, Integer bonusPremiumAmount, String bonusExpiresAt) {
        this.productIdentifier = productIdentifier;
        Signature = signature;
        FeatureMainType = featureMainType;
        FeatureSubType = featureSubType;
        PremiumAmount = premiumAmount;
        DeveloperPayload = developerPayload;
        Locale = locale;
        CrmTrackingId = crmTrackingId;
        MarketBonusAbsolute = marketBonusAbsolute;
        MarketBonusPercental = marketBonusPercental;
        OneTimeBonusApplicable = oneTimeBonusApplicable;
        BonusPremiumAmount = bonusPremiumAmount;
        BonusExpiresAt = bonusExpiresAt;
    }

    @Override
    public String toString() {
        return "PaymentPurchase{\n" +
                "Product=" + Product +
                ",\nProductIdentifier=" + productIdentifier +
                ",\nDeveloperPayload='" + DeveloperPayload + '\'' +
                ",\nCrmTrackingId='" + CrmTrackingId + '\'' +
                ",\nOneTimeBonusApplicable=" + OneTimeBonusApplicable +
                ",\nMarketBonusPercental=" + MarketBonusPercental +
                ",\nMarketBonusAbsolute=" + MarketBonusAbsolute +
                ",\nLocale='" + Locale + '\'' +
                ",\nSession=" + Session +
                ",\nProviderReceipt=" + ProviderReceipt +
                ",\nSignature=" + Signature +
                ",\nFeatureMainType=" + FeatureMainType +
                ",\nFeatureSubType=" + FeatureSubType +
                ",\nFeatureSubType=" + PremiumAmount +
                ",\nBonusPremiumAmount=" + BonusPremiumAmount +
                ",\nBonusExpiresAt=" + BonusExpiresAt +
                '}';
    }

    /**
     * After the identity shortcut, the runtime classes must match exactly, so this never reports
     * equality with a bare PendingPurchase or any other subclass. The inherited fields are then
     * checked through super.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        PaymentPurchase that = (PaymentPurchase) o;

        // PremiumAmount is boxed to go through the helper. Because the helper treats two nulls as
        // equal, purchases whose optional fields are both unset still compare equal.
        return equals(MarketBonusAbsolute, that.MarketBonusAbsolute) &&
                equals(MarketBonusPercental, that.MarketBonusPercental) &&
                OneTimeBonusApplicable == that.OneTimeBonusApplicable &&
                equals(Signature, that.Signature) &&
                equals(FeatureMainType, that.FeatureMainType) &&
                equals(FeatureSubType, that.FeatureSubType) &&
                equals(PremiumAmount, that.PremiumAmount) &&
                equals(DeveloperPayload, that.DeveloperPayload) &&
                equals(Locale, that.Locale) &&
                equals(CrmTrackingId, that.CrmTrackingId) &&
                equals(BonusPremiumAmount, that.BonusPremiumAmount) &&
                equals(BonusExpiresAt, that.BonusExpiresAt);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to an array hash of this class's fields plus Product,
        // ProviderReceipt and Session; ProviderPurchaseData is not part of this array.
        return super.hashCode() + Arrays.hashCode(new Object[]{
                this.OneTimeBonusApplicable,
                this.MarketBonusPercental,
                this.MarketBonusAbsolute,
                this.DeveloperPayload,
                this.CrmTrackingId,
                this.Locale,
                this.Signature,
                this.FeatureMainType,
                this.FeatureSubType,
                this.PremiumAmount,
                this.Product,
                this.ProviderReceipt,
                this.Session,
                this.BonusPremiumAmount,
                this.BonusExpiresAt
        });
    }

    /**
     * Returns true for the same reference or two nulls and false when only a is null; otherwise it
     * returns a.equals(b). For example, (null, null) gives true and (null, "x") gives false.
     */
    private boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
