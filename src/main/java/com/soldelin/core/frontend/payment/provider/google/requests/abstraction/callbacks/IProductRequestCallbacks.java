package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.List;

/**
 * GoogleRequestFactory casts callbacks to this type for GET_PRODUCTS requests, so they must
 * implement it.
 */
public interface IProductRequestCallbacks extends IGoogleRequestCallbacks {
    /**
     * Called when product request is successful.
     * @param products the success result.
     */
    void productsRequestSuccess(List<ProductDetails> products);

    /**
     * Called when products request failed.
     * @param error the found error.
     */
    void productsRequestFailed(PaymentError error);
}
