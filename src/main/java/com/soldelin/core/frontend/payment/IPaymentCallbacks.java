/*
 * The callbacks through which the game learns the outcome of each payment operation. Most
 * operations report as a success and failure pair, with the failure carrying a PaymentError.
 * Purchases instead end in one of submitted to the wallet, cancelled or failed. Pending purchases
 * are first listed and later reported as finished.
 */
package com.soldelin.core.frontend.payment;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * Outcomes of the {@link IPaymentService} operations, as the game receives them.
 */
public interface IPaymentCallbacks {

    void onInitializationSuccess();

    void onInitializationFailed(PaymentError paymentError);

    void onConnectSuccess();

    void onConnectFailed(PaymentError paymentError);

    void onProductsRequestSuccess(List<PaymentProduct> products);

    void onProductsRequestFailed(PaymentError paymentError);

    void onPendingPurchasesRequestSuccess(List<PaymentPurchase> purchases);

    void onPendingPurchasesRequestFailed(PaymentError paymentError);

    void onContinuePendingPurchasesFinished();

    /**
     * This interface has no separate purchase-success callback; a purchase that is not cancelled
     * or failed is reported here.
     */
    void onPurchaseSubmittedToWallet(PaymentPurchase purchase);

    void onPurchaseCancelled(PaymentPurchase purchase);

    /**
     * Purchase and consume failures carry both the error and the purchase, so the receiver can
     * tell which purchase failed.
     */
    void onPurchaseFailed(PaymentError paymentError, PaymentPurchase purchase);

    void onConsumeSuccess(PaymentPurchase purchase);

    void onConsumeFailed(PaymentError paymentError, PaymentPurchase purchase);
}
