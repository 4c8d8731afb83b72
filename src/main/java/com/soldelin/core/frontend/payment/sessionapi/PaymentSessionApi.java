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

    private static final Gson gson = new Gson();

    private IPaymentSessionApiCallbacks callbacks;
    private ICorporateSystemsNetworkRequest networkRequest;

    @Override
    public void setCallbacks(IPaymentSessionApiCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setEnvironment(PaymentEnvironment environment) {
        String baseUrl = System.getProperty(BASE_URL_SETTING, "")
                .replace("{environment}", environment.name().toLowerCase(Locale.ROOT));
        networkRequest = new CorporateSystemsNetworkRequest(baseUrl);
    }

    @Override
    public void createSession(PaymentConfig paymentConfig, final PaymentPurchase paymentPurchase, String provider) {
        String body = gson.toJson(new SessionCreationRequest(paymentPurchase, paymentConfig, provider));
        networkRequest.createSession(body, jsonHeaders(), new ResponseCallback(ErrorCodes.PaymentWalletCreateSessionError) {
            @Override
            void onSuccess(String response) {
                callbacks.onSessionCreatedSuccess(gson.fromJson(response, SessionCreationResponse.class), paymentPurchase);
            }

            @Override
            void onFailure(PaymentError error) {
                callbacks.onSessionCreatedFailed(error, paymentPurchase);
            }
        });
    }

    @Override
    public void updateSession(PaymentPurchase paymentPurchase, String status) {
        if (paymentPurchase == null || !PaymentSession.isValid(paymentPurchase.Session)) {
            Logger.warning(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - no session to set to " + status);
            return;
        }
        String body = gson.toJson(Collections.singletonMap("status", status));
        networkRequest.updateSession(body, jsonHeaders(), paymentPurchase.Session.SessionId, new ResponseCallback(ErrorCodes.PaymentWalletUpdateSessionError) {
            @Override
            void onSuccess(String response) {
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
        networkRequest.getSession(jsonHeaders(), pendingPurchase.Session.SessionId, new ResponseCallback(ErrorCodes.PaymentWalletGetSessionError) {
            @Override
            void onSuccess(String response) {
                callbacks.onGetSessionSuccess(gson.fromJson(response, SessionGetResponse.class), pendingPurchase);
            }

            @Override
            void onFailure(PaymentError error) {
                callbacks.onGetSessionFailed(error, pendingPurchase);
            }
        });
    }

    @Override
    public void sendProviderReceipt(final PaymentPurchase paymentPurchase, String provider, String receiptPayload) {
        networkRequest.sendProviderReceipt(receiptPayload, jsonHeaders(), provider, new ResponseCallback(ErrorCodes.PaymentWalletReceiptValidationError) {
            @Override
            void onSuccess(String response) {
                callbacks.onProviderReceiptSentSuccess(paymentPurchase);
            }

            @Override
            void onFailure(PaymentError error) {
                callbacks.onProviderReceiptSentFailed(error, paymentPurchase);
            }
        });
    }

    private static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Turns the three outcomes of a request into success or a PaymentError with the call's wallet
     * error code; an answer that is no JSON of the expected shape is a serialization error.
     */
    private abstract static class ResponseCallback implements ICorporateSystemsNetworkRequestCallback {
        private final ErrorCodes errorCode;

        ResponseCallback(ErrorCodes errorCode) {
            this.errorCode = errorCode;
        }

        abstract void onSuccess(String response);

        abstract void onFailure(PaymentError error);

        @Override
        public void execute(String response) {
            try {
                onSuccess(response);
            } catch (JsonParseException e) {
                onFailure(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Unreadable answer: " + e.getMessage()));
            }
        }

        @Override
        public void onUnexpectedResponseCode(int responseCode, String errorMessage) {
            onFailure(new PaymentError(errorCode, "Response code " + responseCode + ": " + errorMessage.trim()));
        }

        @Override
        public void onIoException(String message) {
            onFailure(new PaymentError(errorCode, "Backend not reachable: " + message));
        }
    }
}
