/*
 * Drives the payment service end to end against PaidStore, where purchases are paid, and against
 * the backend from AirHost.paymentBackend(). Events are read from the extension context's queue.
 * connect runs before each test: it builds the backend, host and service, then initializes and
 * connects the service, waiting for each reported event before the next step because the service
 * answers asynchronously. Tests then start purchases, pending-purchase recovery or store refusals.
 * They check the events dispatched, the backend session status and what is left in the store's
 * owned list. The store field outlives a second connect() within a test, so its purchases survive
 * a simulated restart.
 */
package com.soldelin.core.frontend.payment.provider.google;

import static org.junit.Assert.assertEquals;
import static testsupport.AirHost.json;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.GoogleRequestFactory;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.storage.SessionStorage;
import com.soldelin.payment.PaymentCallbacksBridge;
import com.soldelin.payment.PaymentExtension;
import com.soldelin.payment.PaymentExtensionContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import paymentbackend.PaymentSessionBackend;
import testsupport.AirHost;

/**
 * The paid paths: the payment service joined as PaymentExtensionContext joins it, but with a store
 * where the buyer pays (PaidStore, tests only), reporting through the context's events.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

    private PaymentSessionBackend backend;
    /**
     * Created with the test instance, not in connect, so calling connect() again inside a test
     * keeps the purchases already in owned.
     */
    private final PaidStore store = new PaidStore();
    private AirHost host;
    private Activity activity;
    private PaymentService service;

    @Before
    public void connect() throws Exception {
        backend = AirHost.paymentBackend();
        // PaymentExtensionTest shows that initialization fails with error 23 without the Play
        // Store package, so it is installed before initialize runs.
        AirHost.installPlayStore();
        host = new AirHost(new PaymentExtension());
        activity = host.context.getActivity();
        // The service is assembled here instead of through the extension's initializeService, so
        // that ProviderGoogle gets this test's PaidStore as its billing client factory; the
        // callbacks bridge still sends events to host.context, where host.await reads them.
        service = new PaymentService(activity, new PaymentCallbacksBridge((PaymentExtensionContext) host.context),
                new PaymentSessionApi(), new ProviderGoogle(store, new GoogleRequestFactory()), new SessionStorage());
        service.initialize();
        // Waiting here keeps connect from racing the asynchronous initialization.
        host.await("INITIALIZATION_OF_SERVICE");
        connectService();
    }

    private void connectService() throws Exception {
        service.connect(new PaymentConfig(PaymentEnvironment.STAGING, 4711, "mygame", "en12", "en", "Mozilla/5.0", "device-1"));
        host.await("CONNECTED_TO_SERVICE");
    }

    /**
     * Products must be requested and cached first: PaymentExtensionTest shows that buying an
     * unrequested product fails with error 30. The outcome of the purchase is not awaited here;
     * each caller awaits the event it expects.
     */
    private void purchase(String productId) throws Exception {
        service.requestProducts(Arrays.asList(productId));
        host.await("PRODUCTS_REQUEST_SUCCESS");
        service.purchase(new PaymentPurchase(productId, "cc-track-1", "premium", "gold", 100));
    }

    private static String status(JsonObject event) throws InterruptedException {
        // The session is looked up by the sessionId field that the service puts into its purchase
        // events.
        return AirHost.sessionStatusAfterOpen(event.get("sessionId").getAsInt());
    }

    /**
     * Creates a backend session directly, priced 199 EUR with premium amount 100, and forces its
     * status. Tests use it to stage purchases made in an earlier run, building payloads and stored
     * sessions from the returned sessionId and token.
     */
    private JsonObject backendSession(String productId, String status) {
        JsonObject request = new JsonObject();
        request.addProperty("productId", productId);
        request.addProperty("price", 199);
        request.addProperty("currency", "EUR");
        request.addProperty("locale", "de_DE");
        request.addProperty("premiumAmount", 100);
        JsonObject session = backend.createSession(request);
        backend.setStatus(session.get("sessionId").getAsInt(), status);
        return session;
    }

    @Test
    public void paidPurchaseIsSubmittedToTheWalletThenConsumed() throws Exception {
        purchase("gold_100");

        JsonObject submitted = json(host.await("PURCHASE_SUBMITTED_TO_WALLET"));
        assertEquals("done", status(submitted));
        assertEquals("gold_100", submitted.get("productId").getAsString());

        PaymentExtensionContext context = (PaymentExtensionContext) host.context;
        service.consume(context.activePurchases.get(0));
        assertEquals(submitted.get("token").getAsString(), json(host.await("CONSUME_SUCCESS")).get("token").getAsString());
        assertEquals(0, store.owned.size());
        assertEquals(0, context.activePurchases.size());
    }

    @Test
    public void aReplacementWhoseSessionFailedIsNotAppliedToTheNextPurchase() throws Exception {
        service.requestProducts(Arrays.asList("gold_100", "premium_30_days"));
        host.await("PRODUCTS_REQUEST_SUCCESS");
        service.disconnect();
        // Set while disconnected and followed by a fresh connect, as every change of this setting
        // in these tests is.
        System.setProperty(PaymentSessionApi.BASE_URL_SETTING, backend.baseUrl() + "/nowhere");
        connectService();
        service.purchase(new PaymentPurchase("gold_100", "cc-track-1", "premium", "gold", 100), "premium_30_days");
        assertEquals("40", json(host.await("PURCHASE_FAILED")).get("errorCode").getAsString());

        service.disconnect();
        // After this call the next purchase reaches the backend again, so it restores a working
        // base URL for the session API.
        AirHost.paymentBackend();
        connectService();
        // No new product request is made: the products cached before both disconnects are still
        // used.
        service.purchase(new PaymentPurchase("gold_100", "cc-track-1", "premium", "gold", 100));
        assertEquals("gold_100", json(host.await("PURCHASE_SUBMITTED_TO_WALLET")).get("productId").getAsString());
    }

    @Test
    public void pendingPurchasesAreLookedUpSentAndConsumed() throws Exception {
        JsonObject done = backendSession("gold_100", "done");
        JsonObject open = backendSession("gold_550", "open");
        store.owned.add(store.purchase("gold_100", Purchase.PurchaseState.PURCHASED,
                "{\"SessionId\":" + done.get("sessionId") + ",\"Token\":" + done.get("token") + "}"));
        Purchase unsent = store.purchase("gold_550", Purchase.PurchaseState.PURCHASED, "");
        store.owned.add(unsent);
        // the session of the second one was stored on the device before a restart
        PendingPurchase stored = new PendingPurchase("gold_550", new ProviderReceipt(unsent.getOrderId(), unsent.getPurchaseToken(), unsent.getSignature()));
        stored.Session = new PaymentSession(open.get("sessionId").getAsInt(), open.get("token").getAsString(), "open");
        SessionStorage before = new SessionStorage();
        before.initialize(activity);
        before.add(stored);
        // Runs the full setup again with the same store, so the new service starts with two owned
        // purchases and the session stored on the device.
        connect(); // the app starts anew

        service.requestPendingPurchases(false);
        // The event's payload is the number of pending purchases found, as a string;
        // continuePendingPurchases must follow this success.
        assertEquals("2", host.await("PENDING_PURCHASES_REQUEST_SUCCESS"));
        service.continuePendingPurchases();

        JsonObject first = json(host.await("CONSUME_SUCCESS"));
        JsonObject second = json(host.await("CONSUME_SUCCESS"));
        host.await("CONTINUE_PENDING_PURCHASES_FINISHED");
        assertEquals(done.get("sessionId").getAsString(), first.get("sessionId").getAsString());
        assertEquals(open.get("sessionId").getAsString(), second.get("sessionId").getAsString());
        assertEquals("done", backend.session(open.get("sessionId").getAsInt()).get("status").getAsString());
        assertEquals(0, store.owned.size());
    }

    @Test
    public void purchaseOutcomesOfTheStore() throws Exception {
        // launchBillingFlow returns this code, and no purchase is added to owned.
        store.launchResponse = BillingResponseCode.ITEM_ALREADY_OWNED;
        purchase("gold_100");
        JsonObject failed = json(host.await("PURCHASE_FAILED"));
        assertEquals("120", failed.get("errorCode").getAsString());
        assertEquals("failed", status(failed));

        store.launchResponse = BillingResponseCode.OK;
        store.purchaseState = Purchase.PurchaseState.PENDING;
        store.pendingHasOrderId = false;
        purchase("gold_550");
        failed = json(host.await("PURCHASE_FAILED"));
        assertEquals("122", failed.get("errorCode").getAsString());
        assertEquals("failed", status(failed));

        // the next purchase's update passes the stored pending receipt, which has no order id
        store.purchaseState = Purchase.PurchaseState.PURCHASED;
        // pendingHasOrderId is still false, but purchase() drops the order id only for PENDING, so
        // this purchase gets one.
        purchase("gold_100");
        assertEquals("gold_100", json(host.await("PURCHASE_SUBMITTED_TO_WALLET")).get("productId").getAsString());
    }

    @Test
    public void aPendingPurchasePaidLaterIsRoutedAsAFoundPendingPurchase() throws Exception {
        store.purchaseState = Purchase.PurchaseState.PENDING;
        purchase("gold_100");
        assertEquals("122", json(host.await("PURCHASE_FAILED")).get("errorCode").getAsString());

        Purchase pending = store.owned.get(0);
        JsonObject json = JsonParser.parseString(pending.getOriginalJson()).getAsJsonObject();
        // Only the state changes; token, order id and payload stay as before, so consume later
        // removes it from owned by the same token.
        json.addProperty("purchaseState", Purchase.PurchaseState.PURCHASED);
        Purchase completed = new Purchase(json.toString(), pending.getSignature());
        store.owned.set(0, completed);
        // Called directly on the test thread, not posted to the main looper as the store's own
        // updates are.
        store.listener.onPurchasesUpdated(PaidStore.result(BillingResponseCode.OK), Arrays.asList(completed));

        assertEquals("gold_100", json(host.await("CONSUME_SUCCESS")).get("productId").getAsString());
        host.await("CONTINUE_PENDING_PURCHASES_FINISHED");
        assertEquals(0, store.owned.size());
    }
}
