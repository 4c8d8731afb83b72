/*
 * Sends HTTP requests to a base URL and reports each outcome to a callback, off the calling
 * thread. Each public operation builds a path, method and body and passes them to
 * RequestWithResponse. That method logs the call, then starts a thread that opens the connection,
 * sets headers and method, and writes any body. It then reads the response code and sends the body
 * to ProcessOutput for 200–399, onUnexpectedResponseCode for other codes, or onIoException on I/O
 * failure. The base URL is the only shared state and never changes after construction.
 */
package com.soldelin.core.frontend.payment.network;

import android.os.Build;

import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class CorporateSystemsNetworkRequest implements ICorporateSystemsNetworkRequest {

    protected final String mBaseUrl;

    public CorporateSystemsNetworkRequest(final String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * Reads the whole success or error body as text. It is logged at debug level and returned.
     */
    protected String GetBody(HttpURLConnection httpURLConnection, final boolean isError) throws IOException {
        InputStream inputStream;
        if (!isError) {
            inputStream = httpURLConnection.getInputStream();
        } else {
            inputStream = httpURLConnection.getErrorStream();
        }
        // An error status without a body has no error stream; it reads as an empty body.
        if (inputStream == null) {
            return "";
        }

        // The reader uses the platform default charset, while request bodies are sent as UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            // A newline is appended after every line, so a non-empty body always ends with '\n'
            // and CRLF endings come back as '\n'.
            stringBuilder.append('\n');
        }

        inputStream.close();

        Logger.debug(LoggerTag.CorporateSystems, "processed response; is error: " + isError + "\nresponse from Server: " + stringBuilder);

        return stringBuilder.toString();
    }

    /**
     * Success path: the body is read and passed to callback.execute. Subclasses can override this
     * to handle the response differently.
     */
    protected void ProcessOutput(HttpURLConnection httpURLConnection, final ICorporateSystemsNetworkRequestCallback callback) throws IOException {
        callback.execute(GetBody(httpURLConnection, false));
    }

    /**
     * Returns at once. All callback methods run on the new worker thread, not on the caller's
     * thread.
     */
    protected void RequestWithResponse(
            final String sessionData,
            final String urlSuffix,
            final Map<String, String> authHeader,
            final String requestMethod,
            final ICorporateSystemsNetworkRequestCallback callback) {

        //region DEBUG
        Logger.verbose(
                LoggerTag.CorporateSystems,
                "CorporateSystemsNetworkRequest::RequestWithResponse - HTTP call to url " + mBaseUrl + urlSuffix + " with data " + sessionData + " and headers " + authHeader.keySet() + " and body " + sessionData
        );
        //endregion

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection httpConnection = null;

                try {
                    // An empty sessionData means no request body: output is disabled and nothing
                    // is written after connecting.
                    boolean hasContentBody = sessionData.length() > 0;

                    URL url = new URL(mBaseUrl + urlSuffix);
                    // The cast needs the base URL to use https.
                    httpConnection = (HttpsURLConnection) url.openConnection();
                    httpConnection.setDoInput(true);
                    httpConnection.setDoOutput(hasContentBody);

                    //region Enable TLS 1.1 for older versions of Android
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                        try {
                            Logger.debug(LoggerTag.CorporateSystems, "CorporateSystemsNetworkRequest::RequestWithResponse - setting custom ssl socket factory for older Android API levels to support TLS 1.1");

                            // Applies only below API level KITKAT_WATCH. If the factory cannot be
                            // built, the error is logged and the request goes on with the default
                            // factory.
                            httpConnection.setSSLSocketFactory(new CustomSslFactoryForOldApiLevel());
                        } catch (Exception exception) {
                            Logger.error(LoggerTag.CorporateSystems, "CorporateSystemsNetworkRequest::RequestWithResponse - exception while setting ssl socket factory for older android API versions. Message: " + exception.getMessage());
                        }
                    }
                    //endregion

                    //Add HTTP request headers.
                    for (Map.Entry<String, String> entry : authHeader.entrySet()) {
                        // Headers and the request method must be set before connect(), because
                        // HttpURLConnection rejects changes once connected.
                        httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    httpConnection.setRequestMethod(requestMethod);
                    httpConnection.connect();

                    if (hasContentBody) {
                        // The body is written after connect() and before getResponseCode(), which
                        // sends the request and waits for the status.
                        DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
                        dataOutputStream.write(sessionData.getBytes("UTF-8"));
                        dataOutputStream.flush();
                        dataOutputStream.close();
                    }

                    int responseCode = httpConnection.getResponseCode();

                    Logger.debug(LoggerTag.CorporateSystems, "CorporateSystemsNetworkRequest::RequestWithResponse - response code " + responseCode + " for call to " + urlSuffix);

                    // if the response is not an error
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        // Any 2xx or 3xx code counts as success. For example, 204 goes to
                        // ProcessOutput, while 404 or 500 reads the error stream instead.
                        ProcessOutput(httpConnection, callback);
                    } else {
                        String errorMessage = GetBody(httpConnection, true);
                        callback.onUnexpectedResponseCode(responseCode, errorMessage);
                    }
                } catch (IOException exception) {
                    //region DEBUG
                    Logger.error(
                            LoggerTag.CorporateSystems,
                            "CorporateSystemsNetworkRequest::RequestWithResponse - IO exception "
                                    + exception.getLocalizedMessage() + "\n"
                                    + exception.getStackTrace() + "\n"
                                    + exception.toString() + "\n"
                                    + exception.getMessage() + "\n"
                                    + exception.getCause()
                    );
                    //endregion

                    callback.onIoException(exception.getLocalizedMessage());
                } finally {
                    if (null != httpConnection) {
                        // Runs after success, error and IOException alike, so the connection is
                        // always released.
                        httpConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    @Override
    public void createSession(
            final String sessionData,
            final Map<String, String> authHeader,
            final ICorporateSystemsNetworkRequestCallback callback) {

        // POST of sessionData to /api/sessions with the caller's headers.
        RequestWithResponse(sessionData, "/api/sessions", authHeader, "POST", callback);
    }

    protected void get(final String urlSuffix, Map<String, String> authHeader, final ICorporateSystemsNetworkRequestCallback callback) {
        // The empty body makes this a GET with no output stream.
        RequestWithResponse("", urlSuffix, authHeader, "GET", callback);
    }

    @Override
    public void getSession(final Map<String, String> header, final int sessionId, final ICorporateSystemsNetworkRequestCallback callback) {
        // The session id is appended to the path, e.g. id 42 gives /api/sessions/42.
        RequestWithResponse("", "/api/sessions/" + sessionId, header, "GET", callback);
    }

    protected void post(final String sessionData, final String urlSuffix, final ICorporateSystemsNetworkRequestCallback callback) {
        // Uses only fixed JSON Content-Type and Accept headers; no authorization header is added.
        HashMap<String, String> authHeader = new HashMap<>();
        authHeader.put("Content-Type", "application/json");
        authHeader.put("Accept", "application/json");
        RequestWithResponse(sessionData, urlSuffix, authHeader, "POST", callback);
    }

    @Override
    public void sendProviderReceipt(
            final String receipt,
            final Map<String, String> headers,
            final String provider,
            final ICorporateSystemsNetworkRequestCallback callback) {

        // The receipt string is sent as the POST body under a path named after the provider.
        RequestWithResponse(receipt, "/provider/notifications/" + provider, headers, "POST", callback);
    }

    @Override
    public void updateSession(
            final String sessionData,
            final Map<String, String> authHeader,
            final int sessionId,
            final ICorporateSystemsNetworkRequestCallback callback) {

        // Same path as getSession, but with PUT and sessionData as the body.
        RequestWithResponse(sessionData, "/api/sessions/" + sessionId, authHeader, "PUT", callback);
    }
}
