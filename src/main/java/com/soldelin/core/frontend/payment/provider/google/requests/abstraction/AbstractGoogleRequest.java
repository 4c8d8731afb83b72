package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

/**
 * Base class for all Requests.
 * <p>
 * It keeps track of whether a request has already been executed.
 * All requests are expected to run only once.
 * Callbacks are completely up to the implementing class.
 */
public abstract class AbstractGoogleRequest implements IGoogleRequest {
    /**
     * Set once by setExecuted and never cleared in this class, so an instance runs its operation
     * at most one time.
     */
    protected boolean executed;
    protected IBillingClientProxy billingClientProxy;

    public AbstractGoogleRequest(IBillingClientProxy billingClientProxy) {
        this.billingClientProxy = billingClientProxy;
    }

    protected boolean isExecuted() {
        return executed;
    }

    protected void setExecuted() {
        this.executed = true;
    }

    @Override
    public void setBillingClientProxy(IBillingClientProxy billingClientProxy) {
        this.billingClientProxy = billingClientProxy;
    }

    public void abort(ErrorCodes code, String message) {
        abort(new PaymentError(code, message));
    }

    @Override
    public void abort(PaymentError error) {
        raiseFailed(error);
    }

    /**
     * Callback when process does not work as expected.
     *
     * @param error the error that caused the failure.
     */
    protected abstract void raiseFailed(PaymentError error);
}
