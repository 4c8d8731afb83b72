package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IGoogleRequestFactory;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IGoogleRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IPendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IProductRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IPurchaseRequestCallbacks;

/**
 * Maps each GoogleRequestType to its request class. The caller must pass callbacks implementing
 * the interface for that type.
 */
public class GoogleRequestFactory implements IGoogleRequestFactory {

    /**
     * Request type definition for {@link #create(GoogleRequestType, IBillingClientProxy, IGoogleRequestCallbacks)}.
     * Used to define which Request class will be created.
     */
    public enum GoogleRequestType {
        PURCHASE,
        CONSUME,
        GET_PRODUCTS,
        GET_PENDING,
    }

    /**
     * This method is responsible to create the various Request objects for Google.
     *
     * @param type                the type of Request to be created.
     * @param billingClientProxy  the billing proxy for operations.
     * @param requestHandlerFuncs the callbacks for the associated request.
     * @return the generated Request storing the information.
     */
    @Override
    public IGoogleRequest create(GoogleRequestType type,
                                 IBillingClientProxy billingClientProxy,
                                 IGoogleRequestCallbacks requestHandlerFuncs) {
        // A null type throws NullPointerException at the switch. A non-null callbacks object of
        // the wrong interface fails the cast with ClassCastException, e.g.
        // IProductRequestCallbacks passed with CONSUME; null callbacks pass the cast.
        switch (type) {
            case PURCHASE:
                return new PurchaseRequest(billingClientProxy, (IPurchaseRequestCallbacks) requestHandlerFuncs);
            case CONSUME:
                return new ConsumeRequest(billingClientProxy, (IConsumeRequestCallbacks) requestHandlerFuncs);
            case GET_PENDING:
                return new PendingPurchasesRequest(billingClientProxy, (IPendingPurchasesRequestCallbacks) requestHandlerFuncs);
            case GET_PRODUCTS:
                return new RequestProductsRequest(billingClientProxy, (IProductRequestCallbacks) requestHandlerFuncs);
            // Unreachable with the four current constants; a new constant without a case ends here
            // and throws.
            default:
                Logger.error(LoggerTag.Provider, "Request Type does not exist.");
                throw new IllegalArgumentException(type.toString());
        }
    }
}
