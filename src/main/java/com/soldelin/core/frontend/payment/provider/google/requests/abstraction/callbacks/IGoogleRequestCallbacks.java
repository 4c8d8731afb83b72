package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

/**
 * Interface for generic callback interfaces.
 * This class is just used for loose typing of callbacks.
 */
public interface IGoogleRequestCallbacks {
}
