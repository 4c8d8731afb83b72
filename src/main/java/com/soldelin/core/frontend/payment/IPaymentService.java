/*
 * The payment operations the game drives: initialization, connection with a configuration, product
 * lookup, purchase, consumption and pending-purchase handling.
 */
package com.soldelin.core.frontend.payment;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * The payment operations the game calls; their outcomes arrive through {@link IPaymentCallbacks}.
 */
public interface IPaymentService {

    void initialize();

    String getProviderName();

    void connect(PaymentConfig configuration);

    void disconnect();

    /**
     * Like getProviderName and createPaymentSessionTrackingId, this returns its answer directly;
     * the void operations report only through the callbacks.
     */
    boolean isConnected();

    void requestProducts(List<String> productIds);

    void purchase(PaymentPurchase purchase);

    void purchase(PaymentPurchase purchase, String oldProductId);

    void consume(PaymentPurchase purchase);

    void requestPendingPurchases(boolean shouldResolvePendingProducts);

    void continuePendingPurchases();

    String createPaymentSessionTrackingId();
}
