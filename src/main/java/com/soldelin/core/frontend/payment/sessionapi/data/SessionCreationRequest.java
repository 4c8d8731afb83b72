/*
 * Holds the fixed set of values used to create a payment session, built either from explicit
 * arguments or from a purchase, the client configuration and a provider name. Both constructors
 * store an optional string as null when it is empty, so later code and toString see one absent
 * state instead of two. Bonus amounts are kept only when positive. The constructors differ on a
 * null bonus: the explicit one unboxes the marketing bonuses, while the purchase one keeps a null
 * bonus as null. toString renders all twenty-five fields on one line.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public class SessionCreationRequest
{
    public final String      featureMainType;
    public final String      featureSubType;
    /**
     * Kept as given in both constructors, with no positive-only rule, unlike bonusPremiumAmount.
     */
    public final int         premiumAmount;
    public final boolean     isSubscription;
    public final String      game;
    public final String      market;
    public final String      worldId;
    public final int         playerId;
    /**
     * In cents when built from a purchase, since it is read from the product's PriceInCents.
     */
    public final int         price;
    public final String      productId;
    public final String      marketingReferrer;
    /**
     * Null means no bonus applies; the Integer type is what lets absence be stored as null.
     */
    public final Integer     marketingBonusPercental;
    public final Integer     marketingBonusAbsolute;
    public final String      crmTargetId;
    public final String      userAgent;
    public final String      signature;
    public final String      locale;
    /**
     * Not normalised, so an empty tracking id stays an empty string, unlike productId or locale.
     */
    public final String      paymentSessionTrackingId;
    public final String      payload;
    public final Boolean     oneTimeBonusApplicable;
    /**
     * Comes from the same product as price when built from a purchase, so the two always describe
     * one listing.
     */
    public final String      currency;
    public final String      provider;
    public final Integer     bonusPremiumAmount;
    public final String      bonusExpiresAt;
    public final String      device;

    /**
     * Stores most values as given. productId, crmTargetId, signature, locale, payload and
     * bonusExpiresAt become null when empty, and the three bonus amounts become null unless
     * positive. Example: productId "" gives null, "p1" stays "p1"; marketingBonusAbsolute 0 gives
     * null, 5 stays 5.
     */
    public SessionCreationRequest(String featureMainType,
                                  String featureSubType,
                                  int premiumAmount,
                                  boolean isSubscription,
                                  String game,
                                  String market,
                                  String worldId,
                                  int playerId,
                                  int price,
                                  String productId,
                                  String marketingReferrer,
                                  Integer marketingBonusPercental,
                                  Integer marketingBonusAbsolute,
                                  String crmTargetId,
                                  String userAgent,
                                  String signature,
                                  String locale,
                                  String paymentSessionTrackingId,
                                  String payload,
                                  Boolean oneTimeBonusApplicable,
                                  String currency,
                                  String provider,
                                  Integer bonusPremiumAmount,
                                  String bonusExpiresAt,
                                  String device)
    {
        this.featureMainType = featureMainType;
        this.featureSubType = featureSubType;
        this.premiumAmount = premiumAmount;
        this.isSubscription = isSubscription;
        this.game = game;
        this.market = market;
        this.worldId = worldId;
        this.playerId = playerId;
        this.price = price;
        this.productId = (productId != null && productId.length() != 0) ? productId : null;
        this.marketingReferrer = marketingReferrer;
        // Both marketing bonuses are compared with > 0 after unboxing, so this constructor needs
        // non-null values for them; zero or a negative value is stored as null.
        this.marketingBonusPercental = (marketingBonusPercental > 0) ? marketingBonusPercental : null;
        this.marketingBonusAbsolute = (marketingBonusAbsolute > 0) ? marketingBonusAbsolute : null;
        this.crmTargetId = (crmTargetId != null && crmTargetId.length() != 0) ? crmTargetId : null;
        this.userAgent = userAgent;
        this.signature = (signature != null && signature.length() != 0) ? signature : null;
        this.locale = (locale != null && locale.length() != 0) ? locale : null;
        this.paymentSessionTrackingId = paymentSessionTrackingId;
        this.payload = (payload != null && payload.length() != 0) ? payload : null;
        this.oneTimeBonusApplicable = oneTimeBonusApplicable;
        this.currency = currency;
        this.provider = provider;
        // The null check comes first here, so a null bonusPremiumAmount passes through as null
        // instead of being unboxed.
        this.bonusPremiumAmount = (bonusPremiumAmount != null && bonusPremiumAmount > 0) ? bonusPremiumAmount : null;
        this.bonusExpiresAt = (bonusExpiresAt != null && bonusExpiresAt.length() != 0) ? bonusExpiresAt : null;
        this.device = device;
    }

    /**
     * Builds the request from a purchase and the configuration. purchase.Product must be set,
     * because price and currency are read from it. A null bonus stays null here; only zero or
     * negative bonuses are replaced.
     */
    public SessionCreationRequest(PaymentPurchase purchase, PaymentConfig config, String provider)
    {
        this.featureMainType = purchase.FeatureMainType;
        this.featureSubType = purchase.FeatureSubType;
        this.premiumAmount = purchase.PremiumAmount;
        // Taken from the purchase's isSubscription() method, not a field, so the value is whatever
        // that method computes at construction time.
        this.isSubscription = purchase.isSubscription();
        this.game = config.GameName;
        this.market = config.Market;
        this.worldId = config.WorldId;
        this.playerId = config.PlayerId;
        this.price = purchase.Product.PriceInCents;
        // getProductIdentifier is called up to three times; the stored value is the one from the
        // last call.
        this.productId = (purchase.getProductIdentifier() != null && purchase.getProductIdentifier().length() != 0) ? purchase.getProductIdentifier() : null;
        this.marketingReferrer = config.MarketReferrer;
        this.marketingBonusPercental = (purchase.MarketBonusPercental == null || purchase.MarketBonusPercental > 0) ? purchase.MarketBonusPercental : null;
        this.marketingBonusAbsolute = (purchase.MarketBonusAbsolute == null || purchase.MarketBonusAbsolute > 0) ? purchase.MarketBonusAbsolute : null;
        // The purchase field is CrmTrackingId, while the stored field is crmTargetId; only the
        // empty-to-null rule is applied.
        this.crmTargetId = (purchase.CrmTrackingId != null && purchase.CrmTrackingId.length() != 0) ? purchase.CrmTrackingId : null;
        this.userAgent = config.UserAgent;
        this.signature = (purchase.Signature != null && purchase.Signature.length() != 0) ? purchase.Signature : null;
        this.locale = (purchase.Locale != null && purchase.Locale.length() != 0) ? purchase.Locale : null;
        // Read through a getter on the config and stored as returned, with no empty-to-null rule.
        this.paymentSessionTrackingId = config.getPaymentSessionTrackingId();
        this.payload = (purchase.DeveloperPayload != null && purchase.DeveloperPayload.length() != 0) ? purchase.DeveloperPayload : null;
        this.oneTimeBonusApplicable = purchase.OneTimeBonusApplicable;
        this.currency = purchase.Product.CurrencyCode;
        this.provider = provider;
        this.bonusPremiumAmount = (purchase.BonusPremiumAmount == null || purchase.BonusPremiumAmount > 0) ? purchase.BonusPremiumAmount : null;
        this.bonusExpiresAt = (purchase.BonusExpiresAt != null && purchase.BonusExpiresAt.length() != 0) ? purchase.BonusExpiresAt : null;
        this.device = config.Device;
    }

    /**
     * A null string field still sits inside quotes, e.g. a null productId prints as
     * productId='null'. bonusPremiumAmount is quoted too although it is a number, e.g.
     * bonusPremiumAmount='50'.
     */
    @Override
    public String toString()
    {
        return "SessionCreationRequest{" +
                "featureMainType='" + featureMainType + '\'' +
                ", featureSubType='" + featureSubType + '\'' +
                ", isSubscription=" + isSubscription +
                ", game='" + game + '\'' +
                ", market='" + market + '\'' +
                ", worldId='" + worldId + '\'' +
                ", playerId=" + playerId +
                ", price=" + price +
                ", productId='" + productId + '\'' +
                ", marketingReferrer='" + marketingReferrer + '\'' +
                ", marketingBonusPercental=" + marketingBonusPercental +
                ", marketingBonusAbsolute=" + marketingBonusAbsolute +
                ", crmTargetId='" + crmTargetId + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", signature='" + signature + '\'' +
                ", locale='" + locale + '\'' +
                ", paymentSessionTrackingId='" + paymentSessionTrackingId + '\'' +
                ", payload='" + payload + '\'' +
                ", oneTimeBonusApplicable=" + oneTimeBonusApplicable +
                ", currency='" + currency + '\'' +
                ", provider='" + provider + '\'' +
                ", premiumAmount=" + premiumAmount +
                ", bonusPremiumAmount='" + bonusPremiumAmount + '\'' +
                ", bonusExpiresAt='" + bonusExpiresAt + '\'' +
                ", device='" + device + '\'' +
                '}';
    }
}
