/*
 * Sends payment-session requests to the backend and turns the answers into the session API
 * callbacks. setEnvironment must run first, because it builds the network request from the base
 * URL setting. setCallbacks must run before any answer arrives. Each request gets a
 * ResponseCallback that reads the body with the shared Gson and reports success, or builds a
 * PaymentError with the call's wallet error code. Session updates only log their outcome and never
 * reach the callbacks.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.network.CorporateSystemsNetworkRequest;
import com.soldelin.core.frontend.payment.network.ICorporateSystemsNetworkRequest;
import com.soldelin.core.frontend.payment.network.ICorporateSystemsNetworkRequestCallback;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationRequest;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The payment-session backend over {@link CorporateSystemsNetworkRequest}, with the JSON of
 * sessionapi/data. Every answer arrives on the request's own thread.
 */
public class PaymentSessionApi implements IPaymentSessionApi {

    /**
     * The system property that holds the backend's base URL; "{environment}" in it stands for the
     * environment's name in lower case, e.g. https://payment-{environment}.example.com.
     */
    public static final String BASE_URL_SETTING = "payment.sessionapi.url";

    /**
     * One Gson instance shared by all instances and by ResponseCallback; Gson instances are
     * thread-safe, so concurrent answers can use it.
     */
    private static final Gson gson = new Gson();

    /**
     * Read on the request's thread when an answer arrives, so it must be set before the first
     * request is sent.
     */
    private IPaymentSessionApiCallbacks callbacks;
    /**
     * Null until setEnvironment runs; each request method dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private ICorporateSystemsNetworkRequest networkRequest;

    @Override
    public void setCallbacks(IPaymentSessionApiCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setEnvironment(PaymentEnvironment environment) {
        String baseUrl = System.getProperty(BASE_URL_SETTING, "")
                .replace("{environment}", environment.name().toLowerCase(Locale.ROOT));
        // Each call replaces the request object, and requests already sent keep the one they were
        // started with.
        networkRequest = new CorporateSystemsNetworkRequest(baseUrl);
    }

    @Override
    public void createSession(PaymentConfig paymentConfig, final PaymentPurchase paymentPurchase, String provider) {
        String body = gson.toJson(new SessionCreationRequest(paymentPurchase, paymentConfig, provider));
        // A non-2xx/3xx status or an I/O failure becomes PaymentWalletCreateSessionError, and an
        // unreadable body becomes a serialization error.
        networkRequest.createSession(body, jsonHeaders(), new ResponseCallback<SessionCreationResponse>(ErrorCodes.PaymentWalletCreateSessionError, SessionCreationResponse.class) {
            @Override
            void onSuccess(SessionCreationResponse response) {
                callbacks.onSessionCreatedSuccess(response, paymentPurchase);
            }

            @Override
            void onFailure(PaymentError error) {
                callbacks.onSessionCreatedFailed(error, paymentPurchase);
            }
        });
    }

    @Override
    public void updateSession(PaymentPurchase paymentPurchase, String status) {
        // Without a purchase or a valid session there is no session id to address, so the update
        // is dropped with only a warning.
        if (paymentPurchase == null || !PaymentSession.isValid(paymentPurchase.Session)) {
            Logger.warning(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - no session to set to " + status);
            return;
        }
        // A status of done, for example, gives the body {"status":"done"}.
        String body = gson.toJson(Collections.singletonMap("status", status));
        // A null answer type means the response body is never parsed, and any 2xx/3xx answer
        // counts as success.
        networkRequest.updateSession(body, jsonHeaders(), paymentPurchase.Session.SessionId, new ResponseCallback<Void>(ErrorCodes.PaymentWalletUpdateSessionError, null) {
            @Override
            void onSuccess(Void response) {
                Logger.debug(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - session set to " + status);
            }

            @Override
            void onFailure(PaymentError error) {
                Logger.error(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - " + error);
            }
        });
    }

    @Override
    public void getSession(final PendingPurchase pendingPurchase) {
        // Unlike updateSession, nothing is checked here: pendingPurchase and its Session must not
        // be null.
        networkRequest.getSession(jsonHeaders(), pendingPurchase.Session.SessionId, new ResponseCallback<SessionGetResponse>(ErrorCodes.PaymentWalletGetSessionError, SessionGetResponse.class) {
            @Override
            void onSuccess(SessionGetResponse response) {
                callbacks.onGetSessionSuccess(response, pendingPurchase);
            }

            @Override
            void onFailure(PaymentError error) {
                callbacks.onGetSessionFailed(error, pendingPurchase);
            }
        });
    }

    @Override
    public void sendProviderReceipt(final PaymentPurchase paymentPurchase, String provider, String receiptPayload) {
        // The receipt payload is sent exactly as given, not passed through Gson; the answer body
        // is ignored.
        networkRequest.sendProviderReceipt(receiptPayload, jsonHeaders(), provider, new ResponseCallback<Void>(ErrorCodes.PaymentWalletReceiptValidationError, null) {
            @Override
            void onSuccess(Void response) {
                callbacks.onProviderReceiptSentSuccess(paymentPurchase);
            }

            @Override
            void onFailure(PaymentError error) {
                callbacks.onProviderReceiptSentFailed(error, paymentPurchase);
            }
        });
    }

    /**
     * A fresh map for each request, so the network layer may change it without affecting other
     * requests.
     */
    private static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Turns the three outcomes of a request into success, with the answer read as answerType
     * (not read when that is null), or a PaymentError with the call's wallet error code; an answer
     * that is no JSON of that type is a serialization error.
     */
    private abstract static class ResponseCallback<T> implements ICorporateSystemsNetworkRequestCallback {
        private final ErrorCodes errorCode;
        private final Class<T> answerType;

        ResponseCallback(ErrorCodes errorCode, Class<T> answerType) {
            this.errorCode = errorCode;
            this.answerType = answerType;
        }

        abstract void onSuccess(T response);

        abstract void onFailure(PaymentError error);

        /**
         * Trace: when answerType is null, execution goes straight to onSuccess(null). When the
         * body is valid JSON of the type, the parsed object is passed on. When the body is
         * malformed, the call fails with PaymentJsonSerializationError.
         */
        @Override
        public void execute(String response) {
            T answer = null;
            if (answerType != null) {
                try {
                    // Gson returns null for an empty body instead of throwing, and the check below
                    // catches that case.
                    answer = gson.fromJson(response, answerType);
                } catch (JsonParseException e) {
                    onFailure(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Unreadable answer: " + e.getMessage()));
                    return;
                }
                if (answer == null) {
                    onFailure(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Empty answer"));
                    return;
                }
            }
            onSuccess(answer);
        }

        @Override
        public void onUnexpectedResponseCode(int responseCode, String errorMessage) {
            // For example, status 404 with the body " not found\n" gives the message "Response
            // code 404: not found" under the call's wallet error code.
            onFailure(new PaymentError(errorCode, "Response code " + responseCode + ": " + errorMessage.trim()));
        }

        @Override
        public void onIoException(String message) {
            // Unreachable backends share the call's error code with bad status codes; only the
            // message tells them apart.
            onFailure(new PaymentError(errorCode, "Backend not reachable: " + message));
        }
    }
}
