/*
 * Fetches ProductDetails for a list of product ids in up to two rounds: execute queries them as
 * in-app products, and onProductDetailsResponse collects the results and, if counts differ and
 * subscriptions are wanted and supported, queries the same ids again as subscriptions. Results
 * from both rounds accumulate in one list. The final decision compares counts only, succeeding on
 * an exact match or, when allowed, on a nonempty partial result. The setters must run before
 * execute.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProductRequestError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProductRequestInProgressError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProviderFeatureNotSupportedError;
import static com.soldelin.core.frontend.payment.log.LoggerTag.ProductsRequest;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IProductRequestCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The async task which is responsible for one product request round.
 */
public class RequestProductsRequest extends AbstractGoogleRequest implements ProductDetailsResponseListener {

    private final IProductRequestCallbacks callbacks;
    private final String REQUEST_NAME = "RequestProductsRequest";
    /**
     * Filled by setRequestedProducts, which appends rather than replaces.
     */
    private final List<String> requestedProducts = new ArrayList<>();
    /**
     * Accumulates results across the in-app and subscription rounds.
     */
    private final List<ProductDetails> receivedProductDetails = new ArrayList<>();
    private boolean includeSubscriptions;
    private boolean allowPartialResults;
    /**
     * Type of the round in flight; once it is SUBS no further round is started.
     */
    private String requestingType;

    public RequestProductsRequest(IBillingClientProxy billingClientProxy, IProductRequestCallbacks callbacks) {
        super(billingClientProxy);
        this.callbacks = callbacks;
    }

    /**
     * Set whether to include subscriptions or not. They are only included when the billing client
     * supports them once the in-app products are received.
     *
     * @param include If subscriptions should be included.
     */
    public void setIncludeSubscriptions(boolean include) {
        includeSubscriptions = include;
    }

    /**
     * Whether to resolve the async task even if not all products were matched up.
     *
     * @param partial If partial results are accepted.
     */
    public void setAllowPartialResults(boolean partial) {
        allowPartialResults = partial;
    }

    public void setRequestedProducts(List<String> requestedProducts) {
        // Appends, keeping duplicates; calling twice with the same ids doubles the expected count
        // and so changes whether counts match.
        this.requestedProducts.addAll(requestedProducts);
    }

    @Override
    public void execute() {
        if (isExecuted()) {
            abort(PaymentProductRequestInProgressError, "Product request is already in progress");
            return;
        }
        // An empty list fails before setExecuted, without querying the billing client.
        if (requestedProducts.isEmpty()) {
            raiseFailed(new PaymentError(PaymentProductRequestError, "No products requested. Product request aborted."));
            return;
        }

        setExecuted();
        requestProductsByType(BillingClient.ProductType.INAPP);
    }

    private void requestProductsByType(String type) {
        Logger.debug(ProductsRequest, "RequestProductsHandler.requestProductsByType - type: " + type);

        requestingType = type;
        // This object is the listener, so each round ends in onProductDetailsResponse.
        billingClientProxy.queryProductDetailsAsync(requestedProducts, requestingType, this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

        Logger.debug(ProductsRequest, "RequestProductsHandler.onProductDetailsResponse - success: " + success);

        if (success) {
            // A null list is only logged; processing continues with the count unchanged.
            if (productDetailsList != null) {
                Logger.debug(ProductsRequest, "RequestProductsHandler.onProductDetailsResponse - Requested products for: "
                        + requestingType + " Received amount: " + productDetailsList.size());
                receivedProductDetails.addAll(productDetailsList);
            } else {
                Logger.warning(ProductsRequest, "RequestProductsHandler.onProductDetailsResponse - no products found!");
            }
        } else {
            // If failed because of the SUBSCRIPTIONS feature not supported, telling the developers
            // to update the play store.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                // Feature not supported ends the request at once, without a further round.
                raiseFailed(new PaymentError(PaymentProviderFeatureNotSupportedError, "The current payment features are not supported. Please update the play store."));
                return;
            }

            // Other failures fall through to processing, so a failed in-app round can still lead
            // to a subscription round or a partial result.
            Logger.warning(ProductsRequest, "RequestProductsHandler.onProductDetailsResponse - failed with: "
                    + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
        }

        processProductDetailsResponse();
    }

    private void processProductDetailsResponse() {
        int receivedCount = receivedProductDetails.size();
        int requestedProductsCount = requestedProducts.size();
        // Only counts are compared; for ids [a,b,c], 2 in-app results then 1 subscription result
        // give 3 and match.
        boolean match = receivedCount == requestedProductsCount;

        // At most one subscription round runs, since requestingType is SUBS afterwards. Support is
        // checked here, once the client is connected.
        boolean requestSubscriptions = includeSubscriptions && !match && requestingType.equals(BillingClient.ProductType.INAPP)
                && billingClientProxy.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (requestSubscriptions) {
            requestProductsByType(BillingClient.ProductType.SUBS);
            return;
        }

        // For 2 of 3 received, success only when partial results are allowed; zero received always
        // fails.
        if (!match && (receivedCount <= 0 || !allowPartialResults)) {
            raiseFailed(new PaymentError(PaymentProductRequestError, "Miss-matched amount of products requested. \nRequested: "
                    + requestedProducts + "\nReceived: " + Arrays.toString(receivedProductDetails.toArray())));
            return;
        }

        // Success by matching amount or by an allowed partial result
        List<ProductDetails> products = new ArrayList<>(receivedProductDetails);
        // The receiver gets a copy, separate from the internal accumulating list.
        raiseSuccess(products);
    }

    private void raiseSuccess(List<ProductDetails> products) {
        callbacks.productsRequestSuccess(products);
    }

    @Override
    protected void raiseFailed(PaymentError error) {
        // Unlike the purchase request, a null error is forwarded to the callback too.
        callbacks.productsRequestFailed(error);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RequestProductsRequest that = (RequestProductsRequest) o;

        // Equal when both flags match and the same ids were requested in the same order; received
        // details and round state are ignored.
        return includeSubscriptions == that.includeSubscriptions
                && allowPartialResults == that.allowPartialResults
                && requestedProducts.equals(that.requestedProducts);
    }

    @Override
    public String getName() {
        return REQUEST_NAME;
    }
}
