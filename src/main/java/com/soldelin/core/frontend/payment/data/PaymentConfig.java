/*
 * Holds the fixed settings of one payment session: environment, player, game, world, market, user
 * agent, referrer, subscription flag and device. Every constructor ends in the nine-argument one,
 * which fills a missing referrer with an empty string and a missing subscription flag with true.
 * The only mutable state is the session tracking id: createPaymentSessionTrackingId builds and
 * stores it, and getPaymentSessionTrackingId reads it, creating one with a warning if none was
 * stored yet. Equality and hashing cover the nine public fields but not the tracking id.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;

import java.util.Arrays;

public class PaymentConfig {
    public final PaymentEnvironment Environment;
    public final int PlayerId;
    public final String GameName;
    public final String WorldId;
    public final String Market;
    public final String UserAgent;
    public final String MarketReferrer;
    public final boolean ShouldRequestSubscriptions;
    public final String Device;

    /**
     * Null until createPaymentSessionTrackingId runs, and each later call replaces it; it plays no
     * part in equals, hashCode or toString.
     */
    private String paymentSessionTrackingId;

    /**
     * Package-private placeholder config with environment NONE, player -1 and empty strings;
     * through the chain it also gets an empty referrer and asks for subscriptions.
     */
    PaymentConfig() {
        this(PaymentEnvironment.NONE, -1, "", "", "", "", "");
    }

    public PaymentConfig(PaymentEnvironment environment, int player, String game, String world, String market, String userAgent, String device) {
        this(environment, player, game, world, market, userAgent, "", true, device);
    }

    public PaymentConfig(PaymentEnvironment environment, int player, String game, String world, String market, String userAgent, String marketReferrer, String device) {
        this(environment, player, game, world, market, userAgent, marketReferrer, true, device);
    }

    public PaymentConfig(PaymentEnvironment environment, int player, String game, String world, String market, String userAgent, boolean shouldRequestSubscriptions, String device) {
        this(environment, player, game, world, market, userAgent, "", shouldRequestSubscriptions, device);
    }

    /**
     * All other constructors end here, and the fields are stored exactly as given.
     */
    public PaymentConfig(PaymentEnvironment environment, int player, String game, String world, String market, String userAgent, String marketReferrer, boolean shouldRequestSubscriptions, String device) {
        Environment = environment;
        PlayerId = player;
        GameName = game;
        WorldId = world;
        Market = market;
        UserAgent = userAgent;
        MarketReferrer = marketReferrer;
        ShouldRequestSubscriptions = shouldRequestSubscriptions;
        Device = device;
    }

    /**
     * Returns the stored id, so every call within one session gets the same value. The fallback
     * stores its new id as well, so later calls return that id without warning again.
     */
    public String getPaymentSessionTrackingId() {
        String trackingId = paymentSessionTrackingId;
        if (trackingId == null) {
            Logger.warning(LoggerTag.Tracking, "PaymentConfig::getPaymentSessionTrackingId" +
                    " - Fallback: creating new session tracking id." +
                    " Did you call createPaymentSessionTrackingId when you opened your shop?" +
                    " If not, your tracking data will be wrong!");
            trackingId = createPaymentSessionTrackingId();
        }
        return trackingId;
    }

    public String createPaymentSessionTrackingId() {
        // Time is in whole seconds because integer division truncates. For example, game "g",
        // market "m" and player 7 at 12345678 ms give "g-m-7_12345", so two calls within the same
        // second produce the same id.
        String trackingId = GameName + "-" + Market + "-" + PlayerId + "_" + System.currentTimeMillis() / 1000;
        paymentSessionTrackingId = trackingId;
        return trackingId;
    }

    @Override
    public String toString() {
        return "PaymentConfig{" +
                "Environment=" + Environment +
                ", PlayerId='" + PlayerId + '\'' +
                ", GameName='" + GameName + '\'' +
                ", World='" + WorldId + '\'' +
                ", Market='" + Market + '\'' +
                ", UserAgent='" + UserAgent + '\'' +
                ", MarketReferrer='" + MarketReferrer + '\'' +
                ", ShouldRequestSubscriptions='" + ShouldRequestSubscriptions + '\'' +
                ", Device='" + Device + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentConfig that = (PaymentConfig) o;

        if (PlayerId != that.PlayerId) return false;
        if (!GameName.equals(that.GameName)) return false;
        if (!WorldId.equals(that.WorldId)) return false;
        if (!Market.equals(that.Market)) return false;
        if (!UserAgent.equals(that.UserAgent)) return false;
        if (!MarketReferrer.equals(that.MarketReferrer)) return false;
        if (Environment != that.Environment) return false;
        if (ShouldRequestSubscriptions != that.ShouldRequestSubscriptions) return false;
        return Device.equals(that.Device);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, with PlayerId and the flag boxed, so
        // equal configs get equal hash codes.
        return Arrays.hashCode(new Object[]{
                this.PlayerId,
                this.GameName,
                this.WorldId,
                this.Market,
                this.UserAgent,
                this.MarketReferrer,
                this.Environment,
                this.ShouldRequestSubscriptions,
                this.Device
        });
    }
}
