/*
 * Describes a payment session as one flat value with no superclass and no normalisation: each
 * constructor argument is stored exactly as given, so empty strings stay empty and nulls stay
 * null. Many field names match SessionCreationResponse, but this type adds amount and has no
 * userAgent, marketing bonuses, oneTimeBonusApplicable or device. toString lists all twenty-nine
 * fields.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

public class SessionGetResponse
{
    public final int     sessionId;
    public final String  game;
    public final String  market;
    public final String  country;
    public final int     playerId;
    public final String  provider;
    public final String  status;
    /**
     * A primitive, so it cannot express absence; a missing price can only appear as a number such
     * as 0.
     */
    public final int     price;
    public final String  currency;
    public final String  productId;
    /**
     * A separate value from premiumAmount; the two are stored independently and never derived from
     * each other.
     */
    public final int     amount;
    public final String  worldId;
    public final String  ipAddress;
    public final String  message;
    public final String  marketingReferrer;
    public final String  crmTargetId;
    public final String  paymentSessionTrackingId;
    /**
     * Stored as given, so unlike in SessionCreationRequest an empty payload stays an empty string
     * rather than null.
     */
    public final String  payload;
    public final String  locale;
    public final String  created;
    public final String  updated;
    public final String  token;
    public final String  featureMainType;
    public final String  featureSubType;
    public final int     premiumAmount;
    public final String  signature;
    /**
     * Primitive, so it is always true or false, never absent.
     */
    public final boolean isSubscription;
    /**
     * Integer rather than int, so among the numeric fields only this one can be null.
     */
    public final Integer bonusPremiumAmount;
    public final String  bonusExpiresAt;

    /**
     * Every argument is assigned to the field of the same name, with no checks and no replacement
     * of empty or zero values. Argument order matches field order, which differs from the creation
     * types, so positional calls must follow this list.
     */
    public SessionGetResponse(int sessionId,
                              String game,
                              String market,
                              String country,
                              int playerId,
                              String provider,
                              String status,
                              int price,
                              String currency,
                              String productId,
                              int amount,
                              String worldId,
                              String ipAddress,
                              String message,
                              String marketingReferrer,
                              String crmTargetId,
                              String paymentSessionTrackingId,
                              String payload,
                              String locale,
                              String created,
                              String updated,
                              String token,
                              String featureMainType,
                              String featureSubType,
                              int premiumAmount,
                              String signature,
                              boolean isSubscription,
                              Integer bonusPremiumAmount,
                              String bonusExpiresAt)
    {
        this.sessionId = sessionId;
        this.game = game;
        this.market = market;
        this.country = country;
        this.playerId = playerId;
        this.provider = provider;
        this.status = status;
        this.price = price;
        this.currency = currency;
        this.productId = productId;
        this.amount = amount;
        this.worldId = worldId;
        this.ipAddress = ipAddress;
        this.message = message;
        this.marketingReferrer = marketingReferrer;
        this.crmTargetId = crmTargetId;
        this.paymentSessionTrackingId = paymentSessionTrackingId;
        this.payload = payload;
        this.locale = locale;
        this.created = created;
        this.updated = updated;
        this.token = token;
        this.featureMainType = featureMainType;
        this.featureSubType = featureSubType;
        this.premiumAmount = premiumAmount;
        this.signature = signature;
        this.isSubscription = isSubscription;
        this.bonusPremiumAmount = bonusPremiumAmount;
        this.bonusExpiresAt = bonusExpiresAt;
    }

    /**
     * amount and premiumAmount print inside quotes, e.g. amount='500', while price prints bare,
     * e.g. price=500. isSubscription is quoted as well, and a null string shows as 'null' inside
     * quotes.
     */
    @Override
    public String toString()
    {
        return "SessionGetResponse{" +
                "sessionId=" + sessionId +
                ", game='" + game + '\'' +
                ", market='" + market + '\'' +
                ", country='" + country + '\'' +
                ", playerId=" + playerId +
                ", provider='" + provider + '\'' +
                ", status='" + status + '\'' +
                ", price=" + price +
                ", currency='" + currency + '\'' +
                ", productId='" + productId + '\'' +
                ", worldId='" + worldId + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", message='" + message + '\'' +
                ", marketingReferrer='" + marketingReferrer + '\'' +
                ", crmTargetId='" + crmTargetId + '\'' +
                ", paymentSessionTrackingId='" + paymentSessionTrackingId + '\'' +
                ", payload='" + payload + '\'' +
                ", locale='" + locale + '\'' +
                ", created='" + created + '\'' +
                ", updated='" + updated + '\'' +
                ", token='" + token + '\'' +
                ", featureMainType='" + featureMainType + '\'' +
                ", featureSubType='" + featureSubType + '\'' +
                ", amount='" + amount + '\'' +
                ", signature='" + signature + '\'' +
                ", isSubscription='" + isSubscription + '\'' +
                ", premiumAmount='" + premiumAmount + '\'' +
                ", bonusPremiumAmount='" + bonusPremiumAmount + '\'' +
                ", bonusExpiresAt='" + bonusExpiresAt + '\'' +
                '}';
    }
}
