package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * Class implementation for consume requests.
 * <p>
 * The callback data of the given purchase is used for the callback information.
 * The purchase is acknowledged for subscription which consumes the purchase.
 * If any other purchase than subscription is provided, then it will be handled as consumable product.
 */
public class ConsumeRequest extends AbstractGoogleRequest implements ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    private final String REQUEST_NAME = "ConsumeRequest";

    private final IConsumeRequestCallbacks callbacks;
    /**
     * Purchase to consume; set it before execute. It is also passed to the failure callback, so it
     * can be null there.
     */
    private PaymentPurchase currentConsume;

    public ConsumeRequest(IBillingClientProxy billingClientProxy, IConsumeRequestCallbacks callbacks) {
        super(billingClientProxy);
        this.callbacks = callbacks;
    }

    /**
     * Response handlers read this field when results arrive, so changing it after execute changes
     * which purchase gets reported.
     */
    public void setCurrentConsume(PaymentPurchase currentConsume) {
        this.currentConsume = currentConsume;
    }

    @Override
    public void execute() {
        // A second execute reports through the failure callback with the current purchase and
        // leaves the running consume untouched.
        if (isExecuted()) {
            abort(ErrorCodes.PaymentConsumeAlreadyInProgressError, "Consume request is already in progress");
            return;
        }

        // Checked before setExecuted, so a request rejected here can still run once a purchase
        // with a receipt is set.
        if (currentConsume == null || currentConsume.ProviderReceipt == null) {
            raiseFailed(new PaymentError(ErrorCodes.PaymentProviderDeveloperError, "Purchase to consume is empty or does not have a receipt!"));
            return;
        }
        setExecuted();

        final String token = currentConsume.ProviderReceipt.Token;

        // Subscriptions are acknowledged, everything else is consumed; both answers end in
        // handleConsumeResponse.
        if (currentConsume.isSubscription()) {
            acknowledgePurchase(token);
        } else {
            consumePurchase(token);
        }
    }

    // ==============================================================================================================================
    // Subscription handling
    // ==============================================================================================================================

    /**
     * Acknowledges the purchase which consumes it.
     *
     * @param token the token to be acknowledged.
     */
    private void acknowledgePurchase(String token) {
        billingClientProxy.acknowledgePurchase(token, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        handleConsumeResponse(billingResult);
    }

    // ==============================================================================================================================
    // Consumable handling
    // ==============================================================================================================================

    /**
     * Consumes purchase of type consumable.
     *
     * @param token the token of the purchase to be consumed.
     */
    private void consumePurchase(String token) {
        billingClientProxy.consumePurchase(token, this);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        handleConsumeResponse(billingResult);
    }

    /**
     * Handles the generic consume response.
     * This method is used for both subscription consume as for consumable consume.
     *
     * @param billingResult the response information that will be used to detect success or failure.
     */
    private void handleConsumeResponse(BillingResult billingResult) {
        // Covers a response arriving with no purchase set; it is still reported as a failure, with
        // a null purchase.
        if (currentConsume == null) {
            Logger.warning(LoggerTag.Provider, "ConsumeHandler - unexpected consume response as purchase is null.");
            raiseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError, "ConsumeHandler - unexpected consume response as purchase is null."));
            return;
        }
        final int responseCode = billingResult.getResponseCode();
        // Only OK counts as success; every other code is mapped to a payment error code.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            raiseSuccess(currentConsume);
        } else {
            // The message puts the debug message, product ID and numeric response code on separate
            // lines.
            raiseFailed(new PaymentError(
                    ProviderGoogleUtils.getErrorCode(responseCode),
                    String.format(Locale.ENGLISH, "Failed consume purchase: %s. \nProduct ID: %s \nResponse code: %d ", billingResult.getDebugMessage(), currentConsume.getProductIdentifier(), responseCode)
            ));
        }
    }

    private void raiseSuccess(PaymentPurchase purchase) {
        this.callbacks.consumeRequestSuccess(purchase);
    }

    @Override
    protected void raiseFailed(PaymentError paymentError) {
        // Passes currentConsume as is, which is null when execute found no purchase.
        this.callbacks.consumeRequestFailed(paymentError, currentConsume);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConsumeRequest that = (ConsumeRequest) o;
        return Objects.equals(currentConsume, that.currentConsume);
    }

    @Override
    public String getName() {
        return REQUEST_NAME;
    }
}
