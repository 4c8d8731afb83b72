/*
 * Declares how a request object is built from a request type, a billing proxy and callbacks;
 * GoogleRequestFactory casts the callbacks to the interface matching that type, so the two must
 * agree.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IGoogleRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.GoogleRequestFactory;

public interface IGoogleRequestFactory {

    IGoogleRequest create(GoogleRequestFactory.GoogleRequestType type,
                          IBillingClientProxy billingClientProxy,
                          IGoogleRequestCallbacks callbacks);
}
