/*
 * Adapts Google Play Billing to the app's payment provider interface. Callers initialize first,
 * then connect or issue product, pending-purchase, purchase and consume requests; each request is
 * built by the request factory and passed to executeRequest, which keeps at most one in the
 * currentRequest slot and, when the billing client is not ready, reconnects first so that
 * onBillingSetupFinished either runs or aborts it. The request callbacks clear the slot and then
 * forward the outcome to IPaymentProviderCallbacks. Product details cached by a successful
 * products request are required by purchase and drive subscription filtering of restored
 * purchases, while onPurchasesUpdated routes store updates to stored pending receipts, the running
 * purchase request or the scheduled one.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IGoogleRequestFactory;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IPendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IProductRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IPurchaseRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.ConsumeRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.GoogleRequestFactory;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PendingPurchasesRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.RequestProductsRequest;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider implementation for Google via Google Billing
 *
 */
public class ProviderGoogle implements IPaymentProvider, IProductRequestCallbacks, BillingClientStateListener, IPurchaseRequestCallbacks, IConsumeRequestCallbacks, IPendingPurchasesRequestCallbacks, PurchasesUpdatedListener {

    /**
     * Turns micro units into hundredths: one currency unit is 1,000,000 micros, so 1,990,000
     * micros / 10000 gives 199.
     */
    private static final long MICRO_DIVIDER = 10000L;

    /**
     * Returned by getRequestName when the slot is empty, so log messages still build.
     */
    private static final String NO_REQUEST_NAME = "";

    /**
     * Reported by getProviderName.
     */
    public static final String PROVIDER_NAME = "google-play";

    /**
     * Tracks the provider's own view of the connection, separately from the billing client's
     * readiness; isConnected needs both to agree.
     */
    private enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    /**
     * Null until the first connect or request; onBillingSetupFinished treats a setup result as
     * awaited only while this is CONNECTING.
     */
    private ConnectionState connectionState;

    private Activity mainActivity;
    private IPaymentProviderCallbacks callbacks;
    /**
     * Copied into product and pending-purchase requests when they are created, so a change affects
     * only requests built afterwards.
     */
    private boolean shouldRequestSubscriptions = true;

    /**
     * Both factories come from the default constructor or are supplied through the package-private
     * one.
     */
    private final IBillingClientFactory billingClientFactory;
    private final IGoogleRequestFactory requestFactory;
    /**
     * Replaced on every connectInternal and null before the first one; isSubscriptionsSupported
     * and disconnect call it directly, so they need a prior connect or request.
     */
    IBillingClientProxy billingClientProxy;
    /**
     * The single request slot; it stays set while a reconnect is in progress and until one of the
     * request callbacks clears it.
     */
    private IGoogleRequest currentRequest;
    /**
     * Set while executeRequest aborts a request it refused, so that the failure callback of that
     * request leaves the running one in the slot.
     */
    private boolean isAbortingRefusedRequest;
    /**
     * Set by purchase before the request is executed; onPurchasesUpdated falls back to it when the
     * slot does not hold a purchase request, and it is reset when the request is refused or an
     * error update is forwarded to it.
     */
    private PurchaseRequest activePurchase;

    /**
     * Keyed by product id and rebuilt on each successful products request; purchase refuses any
     * product missing here.
     */
    private final Map<String, ProductDetails> productDetailsReceivedCache = new HashMap<String, ProductDetails>();
    /**
     * Holds the converted products in response order; getProduct and getProductsAmount read only
     * this list.
     */
    private final ArrayList<PaymentProduct> productsReceivedCache = new ArrayList<PaymentProduct>();
    /**
     * Receipts reported as pending by purchaseRequestPending; an entry is removed when a matching
     * PURCHASED update arrives.
     */
    private final ArrayList<Purchase> pendingPurchases = new ArrayList<Purchase>();

    /**
     * Only fields marked with Gson's Expose annotation are read when a session is rebuilt from a
     * developer payload.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();

    /**
     * Uses the concrete factories, so billing clients and requests are the real Google
     * implementations.
     */
    public ProviderGoogle() {
        this.billingClientFactory = new BillingClientFactory();
        this.requestFactory = new GoogleRequestFactory();
    }

    /**
     * Package-private so other factories can be supplied for the billing client and requests.
     */
    ProviderGoogle(IBillingClientFactory billingClientFactory, IGoogleRequestFactory requestFactory) {
        this.billingClientFactory = billingClientFactory;
        this.requestFactory = requestFactory;
    }

    IGoogleRequest getCurrentRequest() {
        return currentRequest;
    }

    @Override
    public boolean isConnected() {
        // Both checks are needed: a ready client after onBillingServiceDisconnected, or a
        // CONNECTED state with a replaced client that is not ready yet, both report false.
        return isBillingClientConnected() && connectionState == ConnectionState.CONNECTED;
    }

    private boolean isBillingClientConnected() {
        return billingClientProxy != null && billingClientProxy.isReady();
    }

    @Override
    public boolean isSubscriptionsSupported() {
        // Asks the current billing client, so it needs a client created by connect or an earlier
        // request.
        return billingClientProxy.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions){
        this.shouldRequestSubscriptions = shouldRequestSubscriptions;
    }

    @Override
    public JSONObject createReceiptPayloadJson(PaymentPurchase purchase) throws JSONException {
        // The signature and the original purchase JSON are paired so the receipt can be checked
        // against its signature; purchase.ProviderReceipt must be set.
        final JSONObject receiptPayload = new JSONObject();
        receiptPayload.put("signature", purchase.ProviderReceipt.Signature);
        receiptPayload.put("data",      purchase.ProviderPurchaseData);
        return receiptPayload;
    }

    /**
     * Public APIs
     */
    @Override
    public void initialize(final Activity mainActivity, final IPaymentProviderCallbacks callbacks) {
        Logger.debug(LoggerTag.Provider, "ProviderGoogle - initialize");

        // Without callbacks nothing is stored, so the provider stays uninitialized and later calls
        // will fail on the missing listener.
        if (callbacks == null) {
            Logger.error(LoggerTag.Provider, "ProviderGoogle - initialize - callback not provided!");
            return;
        }

        this.callbacks = callbacks;
        // Stored before isServiceAvailable runs, because that check reads the activity's package
        // manager.
        this.mainActivity = mainActivity;

        if (!isServiceAvailable()) {
            this.callbacks.onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Google Play not installed and therefore cannot initialize Google Payment!"));
            return;
        }
        // Success is reported synchronously and no billing connection is opened here; that waits
        // for connect or the first request.
        this.callbacks.onProviderInitializationSuccess();
    }

    @Override
    public boolean isServiceAvailable() {
        final PackageManager packageManager = this.mainActivity.getApplicationContext().getPackageManager();
        try {
            // Looking up the Play Store package is the availability test; a missing package throws
            // NameNotFoundException, which maps to false.
            packageManager.getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void connect() {
        Logger.debug(LoggerTag.Provider, "ProviderGoogle.connect - connecting");
        // A request in the slot already drives its own reconnect through onBillingSetupFinished,
        // so this call sends no connect callback.
        if (currentRequest != null) {
            Logger.verbose(LoggerTag.Connection, "ProviderGoogle.connect - Another request " + getRequestName() + " is currently in progress.");
        } else if (isBillingClientConnected()) {
            Logger.verbose(LoggerTag.Connection, "ProviderGoogle.connect - Client is already connected.");
            // A ready client is reported as connected synchronously, without starting a new setup.
            connectionState = ConnectionState.CONNECTED;
            callbacks.onProviderConnectSuccess();
        } else { // If we're not connected and nobody is waiting => connecting with default.
            connectInternal();
        }
    }

    /**
     * Connect billing client internally
     *
     * Doesn't send callbacks to the listener to avoid over complicating the success and failure logic.
     *
     */
    private void connectInternal() {
        Logger.debug(LoggerTag.Provider, "ProviderGoogle.connectInternal - connecting");

        // Marks the setup result as awaited, so onBillingSetupFinished executes the request or
        // sends a connect callback.
        connectionState = ConnectionState.CONNECTING;

        // The old client, ready or still connecting, is ended before it is replaced, so that only
        // one connection reports to this listener.
        if (billingClientProxy != null) {
            billingClientProxy.endConnection();
        }
        // The factory gets this provider as its listener argument together with the stored
        // activity.
        billingClientProxy = billingClientFactory.createBillingClientProxy(mainActivity, this);

        Logger.verbose(LoggerTag.Provider, "ProviderGoogle.connectInternal - new billing client: " + billingClientProxy);
        // The request in the slot was built with the previous client proxy, which may have been
        // null, so it is switched to the new one before setup finishes.
        if (currentRequest != null) {
            Logger.verbose(LoggerTag.Provider, "ProviderGoogle.connectInternal - set new billing client for request: " + billingClientProxy);
            currentRequest.setBillingClientProxy(billingClientProxy);
        }

        Logger.verbose(LoggerTag.Provider, "ProviderGoogle.connectInternal - starting connection");
        // Setup completes later in onBillingSetupFinished or onBillingServiceDisconnected on this
        // listener.
        billingClientProxy.startConnection(this);
    }

    /* BillingClientStateListener */
    @Override
    public void onBillingSetupFinished(final BillingResult result) {
        final int responseCode = result.getResponseCode();
        Logger.verbose(LoggerTag.Provider, "ProviderGoogle.onBillingSetupFinished - " + billingClientProxy + " | response: " + responseCode);
        // A setup result that nobody waits for, with no pending connect and no request, sends no
        // callback at all.
        if (connectionState != ConnectionState.CONNECTING && currentRequest == null) {
            connectionState = ConnectionState.CONNECTED;
            return;
        }

        final boolean isOk = responseCode == BillingClient.BillingResponseCode.OK;

        // On success a waiting request runs now, which is how executeRequest's deferred requests
        // start; only a plain connect gets onProviderConnectSuccess.
        if (isOk) {
            connectionState = ConnectionState.CONNECTED;
            if (currentRequest != null) {
                currentRequest.execute();
            } else {
                callbacks.onProviderConnectSuccess();
            }
        } else {
            // The billing response code is mapped to the app's ErrorCodes and the debug message is
            // kept in the error text.
            final ErrorCodes errorCode = ProviderGoogleUtils.getErrorCode(responseCode);
            final PaymentError e = new PaymentError(errorCode, "Store is not connected, internal reconnect failed. Are you logged in with Play Store? Response: " + result.getResponseCode() + " :: " + result.getDebugMessage());
            connectionState = ConnectionState.DISCONNECTED;

            // Aborting hands the error to the request, whose failure callback clears the slot and
            // notifies the listener, so the connect callback is not sent as well.
            if (currentRequest != null) {
                currentRequest.abort(e);
            } else {
                callbacks.onProviderConnectFailed(e);
            }
        }
    }
    /* BillingClientStateListener */
    @Override
    public void onBillingServiceDisconnected() {
        Logger.verbose(LoggerTag.Provider, "ProviderGoogle.onBillingServiceDisconnected - " + billingClientProxy);
        // Only the state changes; no reconnect starts here, and the next executeRequest reconnects
        // if the client is no longer ready.
        connectionState = ConnectionState.DISCONNECTED;
    }

    @Override
    public void disconnect() {
        Logger.verbose(LoggerTag.Connection, "Provider::disconnect - disconnecting provider");
        connectionState = ConnectionState.DISCONNECTED;
        // Requires a client from an earlier connect or request.
        billingClientProxy.endConnection();
    }

    @Override
    public void requestProducts(final List<String> productIdentifiers) {
        // Partial results are not allowed by default.
        requestProducts(productIdentifiers,false);
    }

    @Override
    public void requestProducts(final List<String> productIdentifiers, boolean isPartialResponseAllowed){
        Logger.debug(LoggerTag.Provider, "requestProducts - amount: " + productIdentifiers.size());
        // The cast relies on the factory returning a RequestProductsRequest for GET_PRODUCTS; the
        // client proxy passed here may be stale or null until connectInternal swaps it.
        final RequestProductsRequest request = (RequestProductsRequest) requestFactory.create(GoogleRequestFactory.GoogleRequestType.GET_PRODUCTS, billingClientProxy, this);
        request.setRequestedProducts(productIdentifiers);
        request.setAllowPartialResults(isPartialResponseAllowed);
        // The request checks that the client supports subscriptions when it runs, after any
        // reconnect.
        request.setIncludeSubscriptions(shouldRequestSubscriptions);

        executeRequest(request);
    }

    private String getRequestName() {
        return currentRequest != null ? currentRequest.getName() : NO_REQUEST_NAME;
    }
    /* IProductRequestCallbacks */
    @Override
    public void productsRequestSuccess(final List<ProductDetails> productDetails) {
        // purge cache
        productDetailsReceivedCache.clear();
        // Both caches are cleared first, so products absent from this response become unknown to
        // getProduct and purchase.
        productsReceivedCache.clear();

        //Convert to common types
        for (ProductDetails details : productDetails) {
            final String productIdentifier = details.getProductId();
            productDetailsReceivedCache.put(productIdentifier, details);

            final PaymentProduct paymentProduct = convertProductDetailsToPaymentProduct(details);

            productsReceivedCache.add(paymentProduct);
        }

        // The listener gets a copy, so it cannot change the cache that getProduct searches.
        clearCurrentRequest();
        callbacks.onProviderProductsRequestSuccess(new ArrayList<PaymentProduct>(productsReceivedCache));
    }

    /**
     * Subscriptions are priced from the last offer's first pricing phase and in-app products from
     * the one-time offer; without matching details, price stays 0 and currency and formatted price
     * stay empty, with a warning logged.
     */
    PaymentProduct convertProductDetailsToPaymentProduct(ProductDetails details){
        final String productIdentifier = details.getProductId();
        final String productTitle = details.getTitle();
        final String productDescription = details.getDescription();

        long priceAmountMicros = 0;
        String priceCurrency = "";
        String formattedPrice = "";

        if (details.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS) && details.getSubscriptionOfferDetails() != null) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
            // Only the last offer in the list and its first pricing phase are read, so other
            // offers and phases do not affect the price.
            ProductDetails.SubscriptionOfferDetails selectedSubscriptionOffer = subscriptionOffers.get(subscriptionOffers.size() - 1);
                    formattedPrice = selectedSubscriptionOffer.getPricingPhases()
                    .getPricingPhaseList().get(0).getFormattedPrice();
            priceCurrency = selectedSubscriptionOffer.getPricingPhases()
                    .getPricingPhaseList().get(0).getPriceCurrencyCode();
            priceAmountMicros = selectedSubscriptionOffer.getPricingPhases()
                    .getPricingPhaseList().get(0).getPriceAmountMicros();
        } else if (details.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP) && details.getOneTimePurchaseOfferDetails() != null) {
            formattedPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
            priceCurrency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            priceAmountMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
        } else {
            Logger.warning(LoggerTag.ProductsRequest, "No offer details found for: " + details.getProductId());
        }

        // Integer division truncates: 1,234,567 micros gives 123, and the result is narrowed to
        // int.
        final int priceInCents = (int) (priceAmountMicros / MICRO_DIVIDER);
        // Only SUBS, compared without case, maps to Subscription; INAPP and any other type become
        // Consumable.
        final PaymentProductType productType = details.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS) ? PaymentProductType.Subscription : PaymentProductType.Consumable;

        return new PaymentProduct(productIdentifier, productType, priceInCents, priceCurrency, formattedPrice, productTitle, productDescription);
    }

    /* IProductRequestCallbacks */
    @Override
    public void productsRequestFailed(final PaymentError e) {
        clearCurrentRequest();
        callbacks.onProviderProductsRequestFailed(e);
    }

    /**
     * Product requests
     */
    @Override
    public PaymentProduct getProduct(final String identifier) {
        // Linear search by exact id; null when no products were received yet or the id is not
        // among them.
        if (productsReceivedCache.isEmpty()) {
            return null; // request not performed yet.
        }
        for (final PaymentProduct p : productsReceivedCache) {
            if (p.ProductIdentifier.equals(identifier)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public int getProductsAmount() {
        // Counts products from the last successful products request only.
        return productsReceivedCache.size();
    }

    /**
     * Pending purchases
     */
    @Override
    public void requestPendingPurchases() {
        Logger.debug(LoggerTag.Provider, "ProviderGoogle - requesting pending purchases");

        // The cast relies on the factory returning a PendingPurchasesRequest for GET_PENDING.
        final PendingPurchasesRequest pendingPurchasesRequest = (PendingPurchasesRequest) requestFactory.create(GoogleRequestFactory.GoogleRequestType.GET_PENDING, billingClientProxy, this);
        pendingPurchasesRequest.setIncludeSubscriptions(shouldRequestSubscriptions);

        executeRequest(pendingPurchasesRequest);
    }

    /* IPendingPurchasesRequestCallbacks */
    @Override
    public void pendingPurchaseRequestSuccess(final List<Purchase> pendingGoogleReceipts) {
        final List<PendingPurchase> restoredPurchases = new ArrayList<PendingPurchase>();
        for (final Purchase googleReceipt : pendingGoogleReceipts) {
            // Purchases still in PENDING state have not been paid, so they are not offered for
            // restoring.
            if (googleReceipt.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Logger.debug(LoggerTag.Provider, "ProviderGoogle - skipping not yet paid purchase: " + googleReceipt.getOriginalJson());
                continue;
            }
            Logger.debug(LoggerTag.Provider, "ProviderGoogle - new pending purchase found: " + googleReceipt.getOriginalJson());
            // One receipt can yield several PendingPurchase entries, one per product id, or none
            // if all were skipped.
            restoredPurchases.addAll(recreatePaymentPendingPurchase(googleReceipt));
        }

        // The list may be empty; the listener is notified after the slot is cleared.
        clearCurrentRequest();
        callbacks.onProviderPendingPurchasesRequestSuccess(restoredPurchases);
    }

    @Override
    public void pendingPurchaseRequestFailed(final PaymentError e) {
        clearCurrentRequest();
        callbacks.onProviderPendingPurchasesRequestFailed(e);
    }

    /**
     * Creates a pending purchase with its product and session. Since there may
     * be several skus, a list with all pending purchases is returned.
     *
     * @param googleReceipt The product's receipt (may contain several skus).
     * @return A list with all pending purchases with info from googleReceipt.
     */
    private List<PendingPurchase> recreatePaymentPendingPurchase(final Purchase googleReceipt) {
        final List<PendingPurchase> pendingPurchases = new ArrayList<PendingPurchase>();

        // One ProviderReceipt is shared by all products of the same Google purchase.
        final ProviderReceipt receipt = new ProviderReceipt(googleReceipt.getOrderId(), googleReceipt.getPurchaseToken(), googleReceipt.getSignature());
        for (final String productIdentifier : googleReceipt.getProducts()) {
            final PaymentProduct pendingProduct = getProduct(productIdentifier);

            // Acknowledged subscriptions are skipped only when their product is cached as a
            // subscription; an unknown product id is still restored, with a null Product.
            if (googleReceipt.isAcknowledged() && pendingProduct != null && pendingProduct.isSubscription()) {
                Logger.debug(LoggerTag.Provider, "ProviderGoogle - skipping already acknowledged purchase: " + googleReceipt.getOriginalJson());
                continue;
            }

            final PendingPurchase pendingPurchase = new PendingPurchase(productIdentifier, receipt);
            pendingPurchase.ProviderPurchaseData = googleReceipt.getOriginalJson();
            // A session is attached only if the developer payload holds a valid serialized
            // PaymentSession; otherwise it is null.
            final PaymentSession session = restoreSessionFromDeveloperPayloadIfPossible(googleReceipt.getDeveloperPayload());
            pendingPurchase.Session = session;
            pendingPurchase.Product = pendingProduct;
            pendingPurchases.add(pendingPurchase);
        }

        return pendingPurchases;
    }

    PaymentSession restoreSessionFromDeveloperPayloadIfPossible(final String developerPayload) {
        // Null or empty payloads carry no session and skip parsing.
        if (developerPayload == null || developerPayload.length() <= 0) {
            return null;
        }
        final Gson gson = gsonBuilder.create();
        final PaymentSession pendingSession = gson.fromJson(developerPayload, PaymentSession.class);

        // A parsed object is returned only when PaymentSession.isValid accepts it, so partial JSON
        // gives null rather than an incomplete session.
        if (PaymentSession.isValid(pendingSession)) {
            Logger.verbose(LoggerTag.Provider, "ProviderGoogle - session found within old developer payload: " + pendingSession.toString());
            return pendingSession;
        }

        return null;
    }

    @Override
    public void purchase(final PaymentPurchase item) {
        // A purchase without a product to replace.
        purchase(item, null);
    }

    @Override
    public void purchase(final PaymentPurchase item, final PaymentProduct oldProduct) {
        Logger.debug(LoggerTag.Provider, "purchase - purchasing: " + item.toString());

        // filter valid products

        final String productIdentifier = item.getProductIdentifier();
        // Details exist only for ids returned by the last successful products request, so products
        // must be requested first.
        final ProductDetails productDetails = productDetailsReceivedCache.get(productIdentifier);
        // only allow purchases if we were able to request/cache the product details
        if (productDetails == null) {
            // Failure is reported synchronously and no request is created or queued.
            callbacks.onProviderPurchaseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError, "The requested product for purchase is not available."), item);
            return;
        }

        final PurchaseRequest request = (PurchaseRequest) requestFactory.create(GoogleRequestFactory.GoogleRequestType.PURCHASE, billingClientProxy, this);
        // Set before executeRequest, so that a refusal there can reset it and a store update that
        // arrives outside the slot can still reach this request.
        activePurchase = request;
        request.setMainActivity(mainActivity);
        request.setupPurchase(item, oldProduct);
        request.setupProductDetails(productDetails);

        executeRequest(request);
    }

    /* PurchasesUpdatedListener */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        Logger.debug(LoggerTag.Provider, "ProviderGoogle.onPurchasesUpdated - Billing result: " + responseCode);
        // An error or empty update is forwarded to the scheduled purchase, which decides the
        // outcome, and the reference is dropped; with none scheduled the update is ignored.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null || purchases.size() == 0) {
            Logger.verbose(LoggerTag.Purchase, "ProviderGoogle::onPurchaseUpdated - Google purchase response code: " + responseCode + " - List of purchases: " + purchases + " " + billingResult.getDebugMessage());
            if (activePurchase != null) {
                activePurchase.onPurchaseUpdated(billingResult, purchases);
                activePurchase = null;
            }
            return;
        }


        // Each of the first three branches returns after the first purchase it matches, so the
        // remaining purchases are not examined; only the final branch moves on to the next
        // purchase.
        for (final Purchase purchase : purchases) {
            // if a pending purchase is resolved when we are not waiting for it => process it
            Logger.verbose(LoggerTag.Provider, "ProviderGoogle.onPurchasesUpdated - resolving purchase for: " + purchase.toString());
            // A previously pending receipt is handled first, even while a purchase request is
            // running.
            if (pendingPurchasesContains(purchase)) {
                handlePendingPurchaseUpdate(purchase);
                return; // finish because pending purchases were handled
            }

            // The whole purchase list goes to the running request, not only the current purchase.
            if (currentRequest != null && currentRequest instanceof PurchaseRequest) {
                ((PurchaseRequest) currentRequest).onPurchaseUpdated(billingResult, purchases);
                return; // finish because a current purchase request was handled
            }

            if (activePurchase != null) {
                activePurchase.onPurchaseUpdated(billingResult, purchases);
                return; // finish because we scheduled a purchase
            }

            // With nothing waiting, a PURCHASED update is restored as a late pending purchase; any
            // other state reaches the listener as a failure with a null item.
            if (!handlePendingPurchaseUpdate(purchase)) {
                callbacks.onProviderPurchaseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError, "Update for purchase received but no pending or active purchase found for: " + purchase), null);
            }
        }
    }

    private boolean handlePendingPurchaseUpdate(Purchase purchase) {
        // Only completed purchases are restored; an update still in PENDING state returns false.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // pending purchase is finished and we are not currently waiting to process a purchase => late restore of purchase

            Logger.verbose(LoggerTag.Provider, "ProviderGoogle.onPurchasesUpdated - pending purchase is finished and it will be processed");
            // Forgets the stored pending receipt, so a later update for it is no longer routed as
            // a pending purchase. It is matched, not compared for equality, since its data differs
            // from the completed purchase.
            for (Iterator<Purchase> stored = pendingPurchases.iterator(); stored.hasNext(); ) {
                if (isSamePendingPurchase(stored.next(), purchase)) {
                    stored.remove();
                }
            }
            // Each restored entry, one per product id not skipped, gets its own
            // onProviderPendingPurchaseFound callback.
            final List<PendingPurchase> restoredPurchases = recreatePaymentPendingPurchase(purchase);
            for (final PendingPurchase pendingPurchase: restoredPurchases) {
                callbacks.onProviderPendingPurchaseFound(pendingPurchase);
            }
            // we have found (probably) late pending purchases and will process them => clear current request
            if (!restoredPurchases.isEmpty()) {
                // This clears the slot whatever request currently occupies it.
                clearCurrentRequest();
            }
            // True only when at least one purchase was restored, which tells onPurchasesUpdated
            // not to report a failure.
            return !restoredPurchases.isEmpty();
        }
        return false;
    }

    private boolean pendingPurchasesContains(Purchase purchase) {
        // Linear scan using the same match rule as the removal loop.
        for (Purchase pendingPurchase : pendingPurchases) {
            if (isSamePendingPurchase(pendingPurchase, purchase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pending receipts are matched on order id together with purchase time, not on object
     * identity; a receipt without an order id matches only an update without one.
     */
    private static boolean isSamePendingPurchase(Purchase pendingPurchase, Purchase purchase) {
        // Objects.equals lets two null order ids match, so two receipts without ids match when
        // their purchase times are equal.
        return Objects.equals(pendingPurchase.getOrderId(), purchase.getOrderId()) && pendingPurchase.getPurchaseTime() == purchase.getPurchaseTime();
    }

    /* IPurchaseRequestCallbacks */
    @Override
    public void purchaseRequestSuccess(final PaymentPurchase item) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseSuccess(item);
    }

    /* IPurchaseRequestCallbacks */
    @Override
    public void purchaseRequestFailed(final PaymentError e, final PaymentPurchase item) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseFailed(e, item);
    }

    /* IPurchaseRequestCallbacks */
    @Override
    public void purchaseRequestCancelled(final PaymentPurchase item) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseCancelled(item);
    }

    /* IPurchaseRequestCallbacks */
    @Override
    public void purchaseRequestPending(final PaymentPurchase item, final Purchase pendingReceipt) {
        // The receipt is stored so that its later PURCHASED update is routed through
        // handlePendingPurchaseUpdate instead of failing.
        pendingPurchases.add(pendingReceipt);
        clearCurrentRequest();

        // A pending purchase reaches the listener as a failure with
        // PaymentProviderPendingPurchaseError, not as success.
        callbacks.onProviderPurchaseFailed(new PaymentError(ErrorCodes.PaymentProviderPendingPurchaseError, "Purchase is still pending."), item);
    }

    /**
     * Purchase consumption.
     */
    @Override
    public void consume(final PaymentPurchase item) {
        Logger.debug(LoggerTag.Provider, "ProviderGoogle - consuming: " + item.toString());

        // The cast relies on the factory returning a ConsumeRequest for CONSUME.
        final ConsumeRequest consumeRequest = (ConsumeRequest) requestFactory.create(GoogleRequestFactory.GoogleRequestType.CONSUME, billingClientProxy, this);
        consumeRequest.setCurrentConsume(item);

        executeRequest(consumeRequest);
    }

    @Override
    public boolean canConsumePurchase(PaymentPurchase purchase) {
        // In google only validate receipt
        return purchase.isReceiptValid(true, true);
    }
    /* IConsumeRequestCallbacks */
    @Override
    public void consumeRequestSuccess(final PaymentPurchase purchase) {
        // The slot is cleared before the listener is told the purchase was consumed.
        clearCurrentRequest();
        callbacks.onProviderPurchaseConsumeSuccess(purchase);
    }

    /* IConsumeRequestCallbacks */
    @Override
    public void consumeRequestFailed(final PaymentError e, final PaymentPurchase purchase) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseConsumeFailed(e, purchase);
    }

    /**
     * Every request callback clears the slot before it notifies the listener, so the listener can
     * start the next request from inside that callback without having it aborted as "in progress".
     * The callback of a request that executeRequest refused leaves the running request in place.
     */
    private void clearCurrentRequest() {
        if (isAbortingRefusedRequest) {
            return;
        }
        Logger.debug(LoggerTag.Provider, "ProviderGoogle::clearCurrentRequest - Clearing current request.");
        // Once this is null, the next executeRequest is accepted.
        currentRequest = null;
    }

    /**
     * Allows one request at a time: a second request is aborted, and the same request passed again
     * is ignored; an accepted request runs at once on a ready client or after a reconnect.
     */
    private void executeRequest(final IGoogleRequest request) {

        if (currentRequest != null) {
            // The same request object passed again is neither aborted nor restarted.
            if (!currentRequest.equals(request)) {
                // The flag makes clearCurrentRequest a no-op during the abort, so the refused
                // request's failure callback reaches the listener while the running request keeps
                // the slot.
                isAbortingRefusedRequest = true;
                request.abort(new PaymentError(ErrorCodes.PaymentProviderRequestInProgressError, "Aborting new request as another request: " + getRequestName() + " is already in progress"));
                isAbortingRefusedRequest = false;
                // purchase set activePurchase to this refused request just before, so it is reset
                // to keep store updates from reaching it.
                if (request instanceof PurchaseRequest) {
                    activePurchase = null;
                }
            }
            return;
        }

        currentRequest = request;

        // reconnect first if the billing client is not ready, the request is executed once setup finishes
        if (!isBillingClientConnected()) {
            connectInternal();
        } else {
            // The client is ready, so the state is brought in line before the request runs on it.
            connectionState = ConnectionState.CONNECTED;
            currentRequest.execute();
        }
    }

    @Override
    public String getProviderName() {
        // Always the constant google-play name.
        return PROVIDER_NAME;
    }
}
