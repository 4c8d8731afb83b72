/*
 * Represents a created session: it passes every request value through the SessionCreationRequest
 * constructor and adds eight fields of its own (session id, status, country, IP address, created
 * and updated times, message, token). Because the superclass constructor does the storing, its
 * empty-to-null and positive-only rules apply to the inherited fields. The added fields are stored
 * exactly as given. toString uses its own label and field order.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

public class SessionCreationResponse extends SessionCreationRequest
{
    public final int     sessionId;
    public final String  status;
    public final String  country;
    public final String  ipAddress;
    public final String  created;
    public final String  updated;
    public final String  message;
    public final String  token;

    /**
     * The two marketing bonuses and oneTimeBonusApplicable are primitives here and are boxed for
     * the superclass, so none of them can reach it as null. A bonus of 0 therefore becomes null by
     * the superclass rule, while oneTimeBonusApplicable always ends up true or false. The eight
     * added parameters sit between provider and bonusPremiumAmount, so the argument order differs
     * from the superclass's.
     */
    public SessionCreationResponse(String featureMainType,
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
                                   int marketingBonusPercental,
                                   int marketingBonusAbsolute,
                                   String crmTargetId,
                                   String userAgent,
                                   String signature,
                                   String locale,
                                   String paymentSessionTrackingId,
                                   String payload,
                                   boolean oneTimeBonusApplicable,
                                   String currency,
                                   String provider,
                                   int sessionId,
                                   String status,
                                   String country,
                                   String ipAddress,
                                   String created,
                                   String updated,
                                   String message,
                                   String token,
                                   Integer bonusPremiumAmount,
                                   String bonusExpiresAt,
                                   String device)
    {
        // Java requires this call first; it applies the request rules, so an empty productId,
        // signature or locale is stored as null here too, e.g. signature "" becomes null.
        super(featureMainType,
                featureSubType,
                premiumAmount,
                isSubscription,
                game,
                market,
                worldId,
                playerId,
                price,
                productId,
                marketingReferrer,
                marketingBonusPercental,
                marketingBonusAbsolute,
                crmTargetId,
                userAgent,
                signature,
                locale,
                paymentSessionTrackingId,
                payload,
                oneTimeBonusApplicable,
                currency,
                provider,
                bonusPremiumAmount,
                bonusExpiresAt,
                device);

        // No normalisation for these: message "" stays "" and a null token stays null.
        this.sessionId = sessionId;
        this.status = status;
        this.country = country;
        this.ipAddress = ipAddress;
        this.created = created;
        this.updated = updated;
        this.message = message;
        this.token = token;
    }

    /**
     * Prints the session fields first and then the inherited ones. worldId, userAgent, the two
     * marketing bonuses and oneTimeBonusApplicable are not in the output, so they must be read
     * from the fields directly. A null string prints as 'null' inside quotes.
     */
    @Override
    public String toString()
    {
        return "PaymentSessionCreateSessionResponsePayload{" +
                "sessionId=" + sessionId +
                ", status='" + status + '\'' +
                ", game='" + game + '\'' +
                ", market='" + market + '\'' +
                ", playerId=" + playerId +
                ", provider='" + provider + '\'' +
                ", premiumAmount=" + premiumAmount +
                ", country='" + country + '\'' +
                ", productId='" + productId + '\'' +
                ", price=" + price +
                ", currency='" + currency + '\'' +
                ", payload='" + payload + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", marketingReferrer='" + marketingReferrer + '\'' +
                ", paymentSessionTrackingId='" + paymentSessionTrackingId + '\'' +
                ", crmTargetId='" + crmTargetId + '\'' +
                ", locale='" + locale + '\'' +
                ", created='" + created + '\'' +
                ", updated='" + updated + '\'' +
                ", message='" + message + '\'' +
                ", token='" + token + '\'' +
                ", featureMainType='" + featureMainType + '\'' +
                ", featureSubType='" + featureSubType + '\'' +
                ", signature='" + signature + '\'' +
                ", isSubscription='" + isSubscription + '\'' +
                ", premiumAmount=" + premiumAmount +
                ", bonusPremiumAmount='" + bonusPremiumAmount + '\'' +
                ", bonusExpiresAt='" + bonusExpiresAt + '\'' +
                ", device='" + device + '\'' +
                '}';
    }
}
