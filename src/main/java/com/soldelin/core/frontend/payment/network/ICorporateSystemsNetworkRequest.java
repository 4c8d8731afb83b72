package com.soldelin.core.frontend.payment.network;

import java.util.Map;

/**
 * The calls to the payment-session backend. Each answers through its callback, on another thread.
 */
public interface ICorporateSystemsNetworkRequest {

    void createSession(String sessionData, Map<String, String> authHeader, ICorporateSystemsNetworkRequestCallback callback);

    void getSession(Map<String, String> header, int sessionId, ICorporateSystemsNetworkRequestCallback callback);

    void sendProviderReceipt(String receipt, Map<String, String> headers, String provider, ICorporateSystemsNetworkRequestCallback callback);

    void updateSession(String sessionData, Map<String, String> authHeader, int sessionId, ICorporateSystemsNetworkRequestCallback callback);
}
