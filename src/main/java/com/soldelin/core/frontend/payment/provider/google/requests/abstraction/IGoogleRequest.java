package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.data.PaymentError;

/**
 * A single billing operation started by execute and answered through its own callback interface;
 * abort reports through that same failure channel.
 */
public interface IGoogleRequest {

    /**
     * Replaces the proxy that later calls of this request will use.
     */
    void setBillingClientProxy(IBillingClientProxy billingClientProxy);

    /**
     * Executes the request.
     */
    void execute();

    /**
     * Aborts the request by reporting the given error through the failure callback.
     *
     * @param error the {@link PaymentError} reported because of aborting.
     */
    void abort(PaymentError error);

    /**
     * Returns the Request object name for logging purposes.
     * @return
     */
    String getName();

}
