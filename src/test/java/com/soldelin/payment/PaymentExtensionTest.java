/*
 * Drives the payment extension only through its named functions on an AirHost context. args builds
 * the argument arrays, and outcomes are read from the dispatched events, parsed with json where a
 * field is checked. Setup obtains the backend, installs the Play Store package and initializes the
 * service, waiting for the event. Tests that purchase must then connect and request products
 * first. Purchases here are never paid, so the normal path ends cancelled. Other tests cover
 * refusals by configuration, the provider's one-request-at-a-time rule, and a backend that answers
 * an error or cannot be reached.
 */
package com.soldelin.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AirHost.args;
import static testsupport.AirHost.json;

import com.google.gson.JsonObject;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import paymentbackend.PaymentSessionBackend;
import testsupport.AirHost;

/**
 * The payment extension's functions, called through its context, on the Play Billing stand-in
 * (unpaid) and the payment-backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExtensionTest {

    private PaymentSessionBackend backend;
    private AirHost host;

    @Before
    public void initialize() throws Exception {
        backend = AirHost.paymentBackend();
        AirHost.installPlayStore();
        host = new AirHost(new PaymentExtension());
        host.call("initializeService");
        host.await("INITIALIZATION_OF_SERVICE");
    }

    private void connect(String environment) throws Exception {
        // Argument order, as the refusals in connectRefusesInvalidConfigurationFields show:
        // environment, market, then "en12" and "mygame", player id, user agent, an empty value and
        // "device-1".
        host.call("connectToService", args(environment, "en", "en12", "mygame", 4711, "Mozilla/5.0", "", "device-1"));
    }

    private void connectAndRequest(String... productIds) throws Exception {
        connect("CONFIG_STAGING");
        host.await("CONNECTED_TO_SERVICE");
        // The cast passes the array as a single argument instead of spreading it into args'
        // varargs.
        host.call("requestProducts", args((Object) productIds));
    }

    @Test
    public void initializationFailsWithoutThePlayStoreApp() throws Exception {
        // Setup already initialized once with the package present; with it removed, this second
        // initialize fails with error 23.
        shadowOf(host.context.getActivity().getPackageManager()).removePackage("com.android.vending");

        host.call("initializeService");

        assertEquals("{\"errorCode\":\"23\",\"message\":\"Google Play not installed and therefore cannot initialize Google Payment!\"}",
                host.await("INITIALIZATION_OF_SERVICE_FAILED"));
    }

    @Test
    public void connectsInEachConfigurationAndDisconnects() throws Exception {
        // All three environments are connected and disconnected in turn on the same service, so a
        // connect after a disconnect must work for each of them.
        for (String environment : new String[] {"CONFIG_STAGING", "CONFIG_DEVELOP", "CONFIG_PRODUCTION"}) {
            connect(environment);
            host.await("CONNECTED_TO_SERVICE");
            assertTrue(host.call("isConnectedToService").getAsBool());

            host.call("disconnectFromService");
            assertEquals(false, host.call("isConnectedToService").getAsBool());
        }
    }

    @Test
    public void connectRefusesInvalidConfigurationFields() throws Exception {
        // One error is reported per call. An empty market comes first, then player id -1. The
        // third call has nulls in the last three places, and its message names the user agent.
        host.call("connectToService", args("CONFIG_STAGING", "", "en12", "mygame", 4711, "Mozilla/5.0", "", "device-1"));
        assertEquals("{\"errorCode\":\"10\",\"message\":\"market empty or null\"}", host.await("CONNECT_TO_SERVICE_FAILED"));

        host.call("connectToService", args("CONFIG_STAGING", "en", "en12", "mygame", -1, "Mozilla/5.0", "", "device-1"));
        assertEquals("{\"errorCode\":\"10\",\"message\":\"player id invalid\"}", host.await("CONNECT_TO_SERVICE_FAILED"));

        host.call("connectToService", args("CONFIG_STAGING", "en", "en12", "mygame", 4711, null, null, null));
        assertEquals("{\"errorCode\":\"10\",\"message\":\"user agent empty or null\"}", host.await("CONNECT_TO_SERVICE_FAILED"));
        assertEquals(false, host.call("isConnectedToService").getAsBool());
    }

    @Test
    public void requestedProductsAreListed() throws Exception {
        connectAndRequest("gold_100", "gold_550");
        host.await("PRODUCTS_REQUEST_SUCCESS");

        assertEquals("[com.soldelin.payment.Product(\"gold_100\", \"100 Gold\", \"A pouch of 100 gold\", \"€1.99\", 199, \"EUR\"), "
                        + "com.soldelin.payment.Product(\"gold_550\", \"550 Gold\", \"A chest of 550 gold\", \"€9.99\", 999, \"EUR\")]",
                host.call("getProductList").toString());
    }

    @Test
    public void productRequestsQuerySubscriptionsNextAndAcceptPartialResultsButNotNone() throws Exception {
        connectAndRequest("gold_100", "premium_30_days");
        host.await("PRODUCTS_REQUEST_SUCCESS");
        assertTrue(host.call("getProductList").toString().contains("Product(\"premium_30_days\", \"Premium for 30 days\""));

        host.call("requestProducts", args((Object) new String[] {"gold_550", "not_sold"}));
        host.await("PRODUCTS_REQUEST_SUCCESS");
        assertEquals(1, host.call("getProductList").toString().split("Product\\(").length - 1);

        host.call("requestProducts", args((Object) new String[] {"not_sold"}));
        assertEquals("50", json(host.await("PRODUCTS_REQUEST_FAILED")).get("errorCode").getAsString());

        // a request while disconnected reconnects first and still asks for subscriptions
        host.call("disconnectFromService");
        host.call("requestProducts", args((Object) new String[] {"gold_100", "premium_30_days"}));
        host.await("PRODUCTS_REQUEST_SUCCESS");
        assertEquals(2, host.call("getProductList").toString().split("Product\\(").length - 1);
    }

    @Test
    public void theProviderRunsOneRequestAtATime() throws Exception {
        connectAndRequest("gold_100");
        host.call("requestProducts", args((Object) new String[] {"gold_550"}));
        host.call("requestProducts", args((Object) new String[] {"gold_550"}));

        assertEquals("114", json(host.await("PRODUCTS_REQUEST_FAILED")).get("errorCode").getAsString());
        assertEquals("114", json(host.await("PRODUCTS_REQUEST_FAILED")).get("errorCode").getAsString());
        host.await("PRODUCTS_REQUEST_SUCCESS");
        assertTrue(host.call("getProductList").toString().contains("gold_100"));
    }

    @Test
    public void unpaidPurchaseIsCancelledWithItsBackendSession() throws Exception {
        connectAndRequest("gold_100");
        host.await("PRODUCTS_REQUEST_SUCCESS");

        host.call("purchaseProduct", args("gold_100", "cc-track-1", "premium", "gold", 100));

        JsonObject cancelled = json(host.await("PURCHASE_CANCELLED"));
        int sessionId = cancelled.get("sessionId").getAsInt();
        JsonObject session = backend.session(sessionId);
        assertEquals(session.get("token").getAsString(), cancelled.get("token").getAsString());
        assertEquals("gold_100", session.get("productId").getAsString());
        assertEquals(199, session.get("price").getAsInt());
        assertEquals("cancel", AirHost.sessionStatusAfterOpen(sessionId));
    }

    @Test
    public void purchaseRefusals() throws Exception {
        host.call("purchaseProduct", args("gold_100", "cc-track-1", "premium", "gold", 100));
        assertEquals("10", json(host.await("PURCHASE_FAILED")).get("errorCode").getAsString());

        connectAndRequest("gold_100");
        host.await("PRODUCTS_REQUEST_SUCCESS");
        host.call("purchaseProduct", args("gold_550", "cc-track-1", "premium", "gold", 500));
        String failed = host.await("PURCHASE_FAILED");
        assertTrue(failed, failed.startsWith("{\"productId\":\"gold_550\",\"signature\":\"cc-track-1\",\"featureMainType\":\"premium\","
                + "\"featureSubType\":\"gold\",\"productName\":\"\",\"premiumAmount\":\"500\",\"sessionId\":\"-1\","
                + "\"token\":\"\",\"errorCode\":\"30\",\"message\":\"Product not cached. "));
        // The embedded description ends with a brace, so the event text ends with that brace, the
        // closing quote and the event's own brace.
        assertTrue(failed, failed.endsWith("}\"}"));
        assertTrue(json(failed).get("message").getAsString().contains("\nProductIdentifier=gold_550,\n"));

        host.call("purchaseProduct", args("gold_100", "cc-track-1", "premium", "gold", 100));
        host.call("purchaseProduct", args("gold_100", "cc-track-2", "premium", "gold", 100));
        assertEquals("33", json(host.await("PURCHASE_FAILED")).get("errorCode").getAsString());
        host.call("requestPendingPurchases", args(false));
        assertEquals("33", json(host.await("PENDING_PURCHASES_REQUEST_FAILED")).get("errorCode").getAsString());
        host.await("PURCHASE_CANCELLED");
    }

    @Test
    public void purchaseFailsWhenTheBackendAnswersAnErrorOrCannotBeReached() throws Exception {
        System.setProperty(PaymentSessionApi.BASE_URL_SETTING, backend.baseUrl() + "/nowhere");
        connectAndRequest("gold_100");
        host.await("PRODUCTS_REQUEST_SUCCESS");
        host.call("purchaseProduct", args("gold_100", "cc-track-1", "premium", "gold", 100));
        JsonObject failed = json(host.await("PURCHASE_FAILED"));
        assertEquals("40", failed.get("errorCode").getAsString());
        assertTrue(failed.get("message").getAsString().startsWith("Response code 404: "));

        int closedPort;
        // Port 0 picks a free port; try-with-resources closes the socket before use, so nothing
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(PaymentSessionApi.BASE_URL_SETTING, "https://localhost:" + closedPort);
        // The new base URL is set before this connect. No products are requested again, because
        // the ones cached earlier are still used.
        host.call("connectToService", args("CONFIG_PRODUCTION", "en", "en12", "mygame", 4711, "Mozilla/5.0", "", "device-1"));
        host.await("CONNECTED_TO_SERVICE");
        host.call("purchaseProduct", args("gold_100", "cc-track-1", "premium", "gold", 100));
        failed = json(host.await("PURCHASE_FAILED"));
        assertEquals("40", failed.get("errorCode").getAsString());
        assertTrue(failed.get("message").getAsString().startsWith("Backend not reachable: "));
    }

    @Test
    public void consumeOfAnUnknownPurchaseFails() throws Exception {
        connectAndRequest("gold_100");
        host.await("PRODUCTS_REQUEST_SUCCESS");

        // The store holds no purchase with this token, so consume fails with 60.
        host.call("consume", args("gold_100", 7, "no-token"));

        assertEquals("60", json(host.await("CONSUME_FAILED")).get("errorCode").getAsString());
    }

    @Test
    public void pendingPurchasesOfAnEmptyStoreAndARequestAlreadyRunning() throws Exception {
        connect("CONFIG_STAGING");
        host.await("CONNECTED_TO_SERVICE");

        // The second request arrives while the first runs and fails with 70. The first reports
        // zero found, and continuing with none still sends the finished event.
        host.call("requestPendingPurchases", args(false));
        host.call("requestPendingPurchases", args(false));

        assertEquals("70", json(host.await("PENDING_PURCHASES_REQUEST_FAILED")).get("errorCode").getAsString());
        assertEquals("0", host.await("PENDING_PURCHASES_REQUEST_SUCCESS"));
        host.call("continuePendingPurchases");
        host.await("CONTINUE_PENDING_PURCHASES_FINISHED");
    }

    @Test
    public void trackingIdIsEmptyBeforeConnectAndBuiltFromTheConfigurationAfter() throws Exception {
        // Before connect the id is the empty string. After connecting it is game, market and
        // player id joined by '-', then '_' and the current epoch seconds, allowed to be one
        // second off. A host whose service was never initialized returns no value at all.
        assertEquals("", host.call("createPaymentSessionTrackingId").getAsString());

        connect("CONFIG_STAGING");
        host.await("CONNECTED_TO_SERVICE");
        long now = System.currentTimeMillis() / 1000;
        String trackingId = host.call("createPaymentSessionTrackingId").getAsString();

        assertTrue(trackingId, trackingId.startsWith("mygame-en-4711_"));
        assertTrue(Math.abs(Long.parseLong(trackingId.substring("mygame-en-4711_".length())) - now) <= 1);
        assertNull(new AirHost(new PaymentExtension()).call("createPaymentSessionTrackingId"));
    }
}
