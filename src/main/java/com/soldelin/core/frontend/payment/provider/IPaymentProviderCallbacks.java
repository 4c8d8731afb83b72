/*
 * The provider's reports back to the payment service, one method per outcome. Initialization,
 * connection, product lookup and consumption each have a success and a failure. A purchase ends as
 * success, failure or cancellation. Purchase and consume failures carry the purchase along with
 * the error.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/**
 * What an {@link IPaymentProvider} reports back to the payment service.
 */
public interface IPaymentProviderCallbacks {

    void onProviderInitializationSuccess();

    void onProviderInitializationFailed(PaymentError error);

    void onProviderConnectSuccess();

    void onProviderConnectFailed(PaymentError error);

    void onProviderProductsRequestSuccess(List<PaymentProduct> products);

    void onProviderProductsRequestFailed(PaymentError error);

    /**
     * The whole list of pending purchases arrives here, while onProviderPendingPurchaseFound
     * reports a single one.
     */
    void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingPurchases);

    void onProviderPendingPurchaseFound(PendingPurchase pendingPurchase);

    /**
     * A failure while listing pending purchases carries only the error, since no purchase is known
     * yet.
     */
    void onProviderPendingPurchasesRequestFailed(PaymentError error);

    void onProviderPurchaseSuccess(PaymentPurchase purchase);

    void onProviderPurchaseFailed(PaymentError error, PaymentPurchase purchase);

    void onProviderPurchaseCancelled(PaymentPurchase purchase);

    void onProviderPurchaseConsumeSuccess(PaymentPurchase purchase);

    void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase purchase);
}
