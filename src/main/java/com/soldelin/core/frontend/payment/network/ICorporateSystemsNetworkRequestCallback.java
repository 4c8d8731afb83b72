package com.soldelin.core.frontend.payment.network;

/**
 * Exactly one of these is called for each request.
 */
public interface ICorporateSystemsNetworkRequestCallback {

    /** A 2xx or 3xx answer, with its body. */
    void execute(String response);

    /** A 4xx or 5xx answer, with its error body. */
    void onUnexpectedResponseCode(int responseCode, String errorMessage);

    /** The backend could not be reached or the exchange broke off. */
    void onIoException(String message);
}
