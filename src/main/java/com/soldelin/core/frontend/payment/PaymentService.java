/*
 * Coordinates in-app purchases between a store provider, a remote session API and local session
 * storage, and reports results to a single IPaymentCallbacks listener. Calls must go initialize,
 * then connect with a configuration that passes validation. requestProducts, purchase, consume and
 * requestPendingPurchases all refuse to run until a configuration is cached. A purchase creates a
 * server session, then buys through the provider, then sends the receipt with a JSON payload, and
 * the app later consumes it. Pending purchases are fetched from the provider, enriched one at a
 * time into a rebuilt list, then resolved head-first. Boolean flags and the current-purchase field
 * act as locks, so only one purchase or pending flow runs at a time.
 */
package com.soldelin.core.frontend.payment;

import android.app.Activity;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.IPaymentSessionApi;
import com.soldelin.core.frontend.payment.sessionapi.IPaymentSessionApiCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.storage.ISessionStorage;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the provider and the session API callback interfaces, so results from either
 * collaborator arrive back here; initialize registers this instance with both.
 */
public class PaymentService implements IPaymentService, IPaymentProviderCallbacks, IPaymentSessionApiCallbacks {

	private final IPaymentCallbacks mCallbacks;
	private final IPaymentProvider mProvider;
	private final IPaymentSessionApi mPaymentSessionApi;
	private final Activity mMainActivity;
	/**
	 * Set only by the provider's initialization callbacks. When true, initialize skips the
	 * provider; when false, connect refuses to run.
	 */
	private boolean mProviderInitialized;
	/**
	 * The purchase currently in flight. While it is non-null, new purchases and pending-purchase
	 * requests are rejected. It is cleared by a matching consume, by raisePurchaseFailed and by a
	 * cancellation.
	 */
	private PaymentPurchase mPurchasingPurchase;
	private PaymentProduct mProductToBeReplaced;
	/**
	 * Queue of pending purchases received from the provider. processPendingProducts drains it from
	 * the head, one entry per session lookup.
	 */
	private final List<PendingPurchase> mPendingPurchases = new ArrayList<>();
	/**
	 * Pending purchases enriched with session and product data. The listener receives this list,
	 * and continuePendingPurchases resolves it head-first. Entries leave it only when a consume
	 * succeeds or fails.
	 */
	private final List<PaymentPurchase> mRebuiltPendingPurchasesWithData = new ArrayList<>();
	/**
	 * Remembered from requestPendingPurchases; once the queue is drained, it decides whether
	 * resolution starts automatically.
	 */
	private boolean mAutoResolvePendingPurchases;
	private boolean mCreatingSession;
	private boolean mIsResolvingPendingPurchases;
	private boolean mRequestingPendingPurchases;
	/**
	 * Assigned only after validateConfiguration passes. Whether it is null gates every
	 * purchase-related operation.
	 */
	private PaymentConfig mCachedConfiguration;
	private final ISessionStorage mSessionStorage;
	
	/**
	 * Only stores the collaborators; nothing is called until initialize. A null activity or
	 * provider is tolerated here and reported later by initialize.
	 */
	public PaymentService(
			Activity activity,
			IPaymentCallbacks callbacks, 
			IPaymentSessionApi paymentSession, 
			final IPaymentProvider provider,
			ISessionStorage sessionStorage) {
		Logger.debug(LoggerTag.Initialization, "PaymentService::constructor - creating instance of payment service; getting instance for provider");
		mMainActivity = activity;
		mCallbacks = callbacks;
		mProvider = provider;
		mPaymentSessionApi = paymentSession;
		mSessionStorage = sessionStorage;
	}

	@Override
	public void initialize() {
		// A repeat call after success reports success again without initializing the provider a
		// second time.
		if(mProviderInitialized) {
			onProviderInitializationSuccess();
			return;
		}
		
		if (mProvider == null) {
			PaymentError paymentError = new PaymentError(
					ErrorCodes.PaymentStoreUnavailableError,
					"Provider not found!");
			onProviderInitializationFailed(paymentError);
			return;
		}
		
		if(mMainActivity == null) {
			onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentProviderActivityError, "Activity null"));
			return;
		}
		
		// The provider reports its outcome through onProviderInitializationSuccess or
		// onProviderInitializationFailed. Storage and session callbacks are set up right after the
		// provider call is issued.
		mProvider.initialize(mMainActivity, this);
		mSessionStorage.initialize(mMainActivity);
		mPaymentSessionApi.setCallbacks(this);
	}
	
	@Override
	public String getProviderName() {
		return mProvider.getProviderName();
	}

	@Override
	public void onProviderInitializationSuccess() {
		mProviderInitialized = true;
		mCallbacks.onInitializationSuccess();
	}

	@Override
	public void onProviderInitializationFailed(PaymentError error) {
		mProviderInitialized = false;
		mCallbacks.onInitializationFailed(error);
	}

	@Override
	public void connect(PaymentConfig configuration) {
		Logger.debug(LoggerTag.Connection, "PaymentService::connect - connecting to provider with config: " + configuration.toString());
		if (!mProviderInitialized) {
			PaymentError error = new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Provider not initialized.");
			Logger.warning(LoggerTag.Connection, "PaymentService::connect - failed. Error: " + error.toString());
			onProviderConnectFailed(error);
			return;
		}
		
		// Reconnects when the provider is disconnected, when no configuration is cached yet, or
		// when the new configuration is not equal to the cached one. For example, a second connect
		// with an equal configuration while connected reports success at once, with no provider
		// call.
		if(!isConnected() || mCachedConfiguration == null || !mCachedConfiguration.equals(configuration)) {
			try {
				// A rejected configuration throws before anything is applied, so the previously
				// cached configuration stays in effect and the provider is not connected.
				setConfigurationInternal(configuration);
			} catch (Exception e) {
				PaymentError error = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError, e.getMessage());
				Logger.warning(LoggerTag.Connection, "PaymentService::connect - configuration validation failed. Error: " + error.toString());
				onProviderConnectFailed(error);
				return;
			}
			mProvider.connect();
		}
		else {
			onProviderConnectSuccess();
		}
	}
	
	/**
	 * Validation runs first, so a bad configuration never reaches the session API or the provider.
	 * The cache is written last, so it only ever holds a configuration that was fully applied.
	 */
	void setConfigurationInternal(PaymentConfig configuration) throws Exception {
		Logger.debug(LoggerTag.Initialization, "PaymentService::setConfigurationInternal - set configuration");
		validateConfiguration(configuration);
		mPaymentSessionApi.setEnvironment( configuration.Environment );
		mProvider.setShouldRequestSubscriptions( configuration.ShouldRequestSubscriptions );
		mCachedConfiguration = configuration;
	}
	
	/**
	 * Throws on the first rule that fails. connect wraps that message in a
	 * PaymentConfigurationInvalidError. A PlayerId of zero is accepted; only negative ids are
	 * rejected.
	 */
	void validateConfiguration(PaymentConfig configuration) throws Exception {
		if(configuration == null) {
			throw new NullPointerException("configuration is null");
		}
		
		if(configuration.PlayerId < 0) {
			throw new Exception("player id invalid");
		}
		
		if(configuration.Market == null || configuration.Market.isEmpty()) {
			throw new Exception("market empty or null");
		}
		
		if(configuration.GameName == null || configuration.GameName.isEmpty()) {
			throw new Exception("game name empty or null");
		}
		
		if(configuration.WorldId == null || configuration.WorldId.isEmpty()) {
			throw new Exception("world empty or null");
		}
		
		if(configuration.UserAgent == null || configuration.UserAgent.isEmpty()) {
			throw new Exception("user agent empty or null");
		}
		if(configuration.Environment == PaymentEnvironment.NONE) {
			throw new Exception("The Environment is None (was not set)");
		}

	}

	@Override
	public void disconnect() {
		Logger.debug(LoggerTag.Connection, "PaymentService::disconnect - disconnecting from provider");
		mProvider.disconnect();
	}

	@Override
	public boolean isConnected() {
		return mProvider.isConnected();
	}

	@Override
	public void requestProducts(List<String> productIds) {
		Logger.debug(LoggerTag.ProductsRequest, "PaymentService::requestProducts - requesting products: " + Arrays.toString(productIds.toArray()));
		if(!hasCachedConfiguration()) {
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentConfigurationInvalidError,
					"You cannot start a purchase before calling init and setting a valid configuration. (Did you call Connect?)");
			onProviderProductsRequestFailed(error);
			return;
		}
		
		if(productIds.isEmpty()) {
			PaymentError error = new PaymentError(ErrorCodes.PaymentProductRequestError, "Cannot request products with empty productId list");
			onProviderProductsRequestFailed(error);
			return;
		}
		
		// Products are always requested with the consumables flag set to true. The results come
		// back through onProviderProductsRequestSuccess or onProviderProductsRequestFailed, which
		// forward them unchanged to the listener.
		boolean wasConsumablesRequested = true;
		mProvider.requestProducts(productIds, wasConsumablesRequested);
	}
	
	private boolean hasCachedConfiguration() {
		return mCachedConfiguration != null;
	}

	@Override
	public void onProviderProductsRequestSuccess(
			List<PaymentProduct> products) {
		Logger.debug(LoggerTag.ProductsRequest, "PaymentService::onProviderProductsRequestSuccess - products amount received: " + products.size());
		mCallbacks.onProductsRequestSuccess(products);
	}

	@Override
	public void onProviderProductsRequestFailed(PaymentError error) {
		Logger.debug(LoggerTag.ProductsRequest, "PaymentService::onProviderProductsRequestFailed - error: " + error.toString());
		mCallbacks.onProductsRequestFailed(error);
	}

	@Override
	public void purchase(PaymentPurchase purchase) {
		// A null old product id means a plain purchase with no product being replaced.
		purchase(purchase, null);
		
	}

	@Override
	public void purchase(PaymentPurchase purchase, String oldProductId) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::purchase - starting purchase");
		// The first two rejections notify the listener directly instead of going through
		// raisePurchaseFailed. That matters for the busy case: raisePurchaseFailed would clear the
		// purchase already in flight and remove its stored session.
		if(!hasCachedConfiguration()) {
			String message = "You cannot start a new purchase without a valid configuration. (Did you call Connect?)";
			Logger.error(LoggerTag.Purchase, "PaymentService::purchase - " + message);
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentConfigurationInvalidError,
					message);
			mCallbacks.onPurchaseFailed(error, purchase);
			return;
		}
		
		if (mPurchasingPurchase != null 
				|| mCreatingSession 
				|| mIsResolvingPendingPurchases) {
			String message = "You cannot start a new purchase since there is already another purchase (or pending purchase) in progress: " + (mPurchasingPurchase != null ? mPurchasingPurchase.toString() : "unknown");
			Logger.error(LoggerTag.Purchase, "PaymentService::purchase - " + message);
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentPurchaseAlreadyInProgressError, 
					message);
			mCallbacks.onPurchaseFailed(error, purchase);
			return;
		}

		// The product must already be in the provider's cache from an earlier requestProducts
		// call; it is looked up by the purchase's identifier.
		final PaymentProduct product = mProvider.getProduct(purchase.getProductIdentifier());
		if (product == null) {
			String message = "Product not cached. Have you requested this product yet?. Product: " + purchase;
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentProductNotCachedError,
					message);
			raisePurchaseFailed(error, purchase);
			return;
		}
		
		if(product.isSubscription()
				&& !mProvider.isSubscriptionsSupported()) {
			PaymentError error = new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError, "A subscriptions product was requested to be bought "
					+ "but subscriptions as a feature is not available.");
			raisePurchaseFailed(error, purchase);
			return;
		}
		
		if(oldProductId != null) {
			final PaymentProduct oldProduct = mProvider.getProduct(oldProductId);
			if (oldProduct == null) {
				String message = "Replacement Product not cached. Have you requested this product yet?. Replacement Product Id: " + oldProductId;
				Logger.error(LoggerTag.Purchase, "PaymentService::purchase - " + message);
				PaymentError error = new PaymentError(
						ErrorCodes.PaymentProductNotCachedError,
						message);
				raisePurchaseFailed(error, purchase);
				return;
			}
			
			if(oldProduct.isSubscription() 
					&& !mProvider.isSubscriptionsSupported()) 
			{
				PaymentError error = new PaymentError(
						ErrorCodes.PaymentProviderFeatureNotSupportedError, 
						"A subscriptions product was requested to be replaced but subscriptions as a feature is not available.");
				raisePurchaseFailed(error, purchase);
				return;
			}
			
			// Held until the session call returns; onSessionCreatedSuccess hands it to the provider
			// and clears it, and onSessionCreatedFailed clears it.
			mProductToBeReplaced = oldProduct;
		}
		
		// The purchase becomes current and mCreatingSession is set before the session request goes
		// out. A second purchase call made during that round trip is therefore rejected. The
		// result arrives in onSessionCreatedSuccess or onSessionCreatedFailed.
		purchase.Product = product;
		mPurchasingPurchase = purchase;
		mCreatingSession = true;
		mPaymentSessionApi.createSession(mCachedConfiguration, purchase, mProvider.getProviderName());
	}
	
	@Override
	public void consume(PaymentPurchase purchase) {
		// The public path always checks the purchase against the one currently in flight.
		consume(purchase, true);
	}

	/**
	 * usingCachedPurchase is true for app calls, which must match the current purchase. It is
	 * false when resolving pending purchases, where there is no current purchase. Every rejection
	 * goes through onProviderPurchaseConsumeFailed, which also advances pending resolution when it
	 * is active.
	 */
	private void consume(PaymentPurchase purchase, boolean usingCachedPurchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::consume - completing purchase");
		if(!hasCachedConfiguration()) {
			String message = "You cannot complete a purchase before calling init and setting a valid configuration. (Did you call Connect?)";
			Logger.error(LoggerTag.Purchase, "PaymentService::consume - " + message);
			PaymentError error = new PaymentError(
					ErrorCodes.PaymentConfigurationInvalidError,
					message);
			onProviderPurchaseConsumeFailed(error, purchase);
			return;
		}
		
		if(!mProvider.canConsumePurchase(purchase))
		{
			String message = "Invalid Receipt: " + (purchase.ProviderReceipt == null ? "null" : purchase.ProviderReceipt.toString()) + ".\nWas this item ever purchased?";
			PaymentError error = new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError, message);
			onProviderPurchaseConsumeFailed(error, purchase);
			return;
		}

		if(usingCachedPurchase) {
			if(mPurchasingPurchase == null) {
				String message = "Cannot complete purchase once no current purchase found.";
				Logger.error(LoggerTag.Purchase, "PaymentService::consume - " + message);
				PaymentError error = new PaymentError(
						ErrorCodes.PaymentProviderItemNotOwnedError, message);
				onProviderPurchaseConsumeFailed(error, purchase);
				return;
			}
			
			// Matching is by product identifier only. For example, with "gems_100" in flight,
			// consuming "gems_500" fails with ItemNotOwned and the current purchase stays set.
			if(!mPurchasingPurchase.getProductIdentifier().equals(purchase.getProductIdentifier())) {
				String message = "You cannot consume a purchase that was not started: " + purchase.toString();
				Logger.error(LoggerTag.Purchase, "PaymentService::consume - " + message);
				PaymentError error = new PaymentError(
						ErrorCodes.PaymentProviderItemNotOwnedError, message);
				onProviderPurchaseConsumeFailed(error, purchase);
				return;
			}
			
			// The current purchase is cleared before the provider consumes, so a new purchase may
			// start while this consume is still in flight.
			mPurchasingPurchase = null;
		}
		
		mProvider.consume(purchase);
	}

	@Override
	public void requestPendingPurchases(boolean shouldResolvePendingProducts) {
		Logger.debug(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - requesting pending purchases");
		if(!hasCachedConfiguration()) {
			String message = "You cannot request pending purchases before calling init and setting a valid configuration. (Did you call Connect?)";
			Logger.error(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - " + message);
			PaymentError error = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError,
					message);
			mCallbacks.onPendingPurchasesRequestFailed(error);
			return;
		}
		
		if(mPurchasingPurchase != null) {
			String message = "You cannot request pending purchases while another purchase is being processed.";
			Logger.error(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - " + message);
			PaymentError error = new PaymentError(ErrorCodes.PaymentPurchaseAlreadyInProgressError,
					message);
			mCallbacks.onPendingPurchasesRequestFailed(error);
			return;
		}
		
		// Covers both phases: fetching and enriching the pending list, and resolving it
		// afterwards.
		if(mRequestingPendingPurchases || mIsResolvingPendingPurchases) {
			String message = "Cannot start a pending request with another in progress.";
			Logger.error(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - " + message);
			PaymentError error = new PaymentError(ErrorCodes.PaymentPendingPurchaseRequestInProgressError,
					message);
			mCallbacks.onPendingPurchasesRequestFailed(error);
			return;
		}
		
		mAutoResolvePendingPurchases = shouldResolvePendingProducts;
		// The flow continues in onProviderPendingPurchasesRequestSuccess, then
		// processPendingProducts, and ends when the queue is empty.
		mRequestingPendingPurchases = true;
		mProvider.requestPendingPurchases();
	}

	private boolean hasPendingPurchasesToBeProcessed() {
		return !mRebuiltPendingPurchasesWithData.isEmpty();
	}
	
	/**
	 * Runs after every consume outcome. It only advances when resolution is active, so consuming a
	 * live purchase does not start working through the rebuilt list.
	 */
	private void continueProcessingPendingPurchasesIfNeeded() {
		if(!mIsResolvingPendingPurchases)
			return;

		if (hasPendingPurchasesToBeProcessed()) {
			continuePendingPurchases();
		}
		else {
			continuePendingPurchaseFinished();
		}
	}

	private void continuePendingPurchaseFinished() {
		Logger.debug(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchaseFinished - Finished continuing pending purchases.");
		// Clearing this flag lifts the block on new purchases and pending requests.
		mIsResolvingPendingPurchases = false;
		mCallbacks.onContinuePendingPurchasesFinished();
	}

	@Override
	public void continuePendingPurchases() {
		if(!hasPendingPurchasesToBeProcessed()) {
			continuePendingPurchaseFinished();
			return;
		}

		mIsResolvingPendingPurchases = true;
		final PaymentPurchase purchase = mRebuiltPendingPurchasesWithData.get(0);
		
		// This is the second pass after a receipt was sent. It consumes whether sending the
		// receipt succeeded or failed.
		if(purchase.IsValidationRequested) {
			consume(purchase, false);
			return;
		}

		final boolean purchaseDidNotFailButCouldNotBeFound = PaymentSession.isValid(purchase.Session) && purchase.Session.State.equals("done");

		if (purchaseDidNotFailButCouldNotBeFound) {
			// The session is already done, so the purchase can be consumed directly
			Logger.verbose(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchases - consume pending purchase " + purchase.toString());
			consume(purchase, false);
		}
		else
		{
			// Ask to validate the provider receipt so the purchase can be consumed afterwards
			Logger.verbose(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchases - sendProviderReceipt from pending game purchases " + purchase.toString());

			purchase.IsValidationRequested = true;
			sendProviderReceipt(purchase);
		}
	}
	
	@Override
	public String createPaymentSessionTrackingId() {
		// Before a successful connect there is no configuration, and an empty string is returned.
		return mCachedConfiguration == null ? "" : mCachedConfiguration.createPaymentSessionTrackingId();
	}
	
	// === Start of IPaymentProviderCallbacks interface

	@Override
	public void onProviderConnectSuccess() {
		Logger.debug(LoggerTag.Connection, "PaymentService::onProviderConnectSuccess - on connect success");
		mCallbacks.onConnectSuccess();
	}
	
	@Override
	public void onProviderConnectFailed(PaymentError error) {
		Logger.debug(LoggerTag.Connection, "PaymentService::onProviderConnectFailed - on connection failure: " + error.toString());
		mCallbacks.onConnectFailed(error);
	}
	
	@Override
	public void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingPurchases) {
		// Both lists are cleared, so a new request starts from scratch before the provider's list
		// is queued and enriched one entry at a time.
		Logger.debug(LoggerTag.PendingPurchase, "PaymentService::onProviderPendingPurchasesRequestSuccess - pending purchases requested successfully; received " + pendingPurchases.size() + " pendings");
		mRebuiltPendingPurchasesWithData.clear();
		mPendingPurchases.clear();
		mPendingPurchases.addAll(pendingPurchases);
		processPendingProducts();
	}

	@Override
	public void onProviderPendingPurchaseFound(PendingPurchase iapPendingPurchase) {
		if(iapPendingPurchase.Session == null) {
			iapPendingPurchase.Session = mSessionStorage.get(iapPendingPurchase);
		}
		
		PaymentPurchase purchase = new PaymentPurchase(iapPendingPurchase);
		mRebuiltPendingPurchasesWithData.add(purchase);
		continuePendingPurchases();
	}

	@Override
	public void onProviderPendingPurchasesRequestFailed(PaymentError error) {
		Logger.debug(LoggerTag.PendingPurchase, "PaymentService::onProviderPendingPurchasesRequestFailed - Error: " + error.toString());
		// Clearing the flag lets another pending request start later.
		mRequestingPendingPurchases = false;
		mCallbacks.onPendingPurchasesRequestFailed(error);
	}
	
	@Override
	public void onProviderPurchaseSuccess(PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::onProviderPurchaseSuccess - on product purchased successfully; " + purchase.toString());
		// The purchase and its session are stored before the receipt is sent. If the flow is
		// interrupted before consume, processPendingProducts can recover the session from storage.
		mSessionStorage.add(purchase);
		sendProviderReceipt(purchase);
	}
	
	/**
	 * The provider builds the base JSON, and this method adds the product id, player id, game name
	 * and market. sessionId and token are added only when the session is valid. The cached
	 * configuration is read directly, so it must already be set.
	 */
	private void sendProviderReceipt(PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::sendProviderReceipt - giving payment the provider receipt; " + purchase.toString());
		String developerPayload = null;
		JSONObject developerPayloadJson = null;
		try {
			developerPayloadJson = mProvider.createReceiptPayloadJson(purchase);
			developerPayloadJson.put("productId", purchase.getProductIdentifier());
			developerPayloadJson.put("playerId", mCachedConfiguration.PlayerId);
			developerPayloadJson.put("gameName", mCachedConfiguration.GameName);
			developerPayloadJson.put("market", mCachedConfiguration.Market);
			
			if(PaymentSession.isValid(purchase.Session)) {
				developerPayloadJson.put("sessionId", purchase.Session.SessionId);
				developerPayloadJson.put("token", purchase.Session.Token);
			}
			
			developerPayload = developerPayloadJson.toString();
			// The payload carries the session token, so only its product is logged
			Logger.debug(LoggerTag.Provider, "createReceiptPayloadJson - json created for product: " + purchase.getProductIdentifier());
		}
		catch (JSONException e) {
			final PaymentError error = new PaymentError(
					ErrorCodes.PaymentJsonSerializationError, "getReceiptPayloadJson failed to build the payload");
			// A serialization failure takes the same path as a failed upload, so during pending
			// resolution the queue still advances.
			onProviderReceiptSentFailed(error, purchase);
			return;
		}
		
		// The outcome comes back through onProviderReceiptSentSuccess or
		// onProviderReceiptSentFailed.
		mPaymentSessionApi.sendProviderReceipt(purchase, mProvider.getProviderName(), developerPayload);
	}

	@Override
	public void onProviderPurchaseFailed(PaymentError error, PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::onProviderPurchaseFailed - Error: " + error.toString() + ", Purchase: " + purchase);
		// Marks the server session "failed" before running the shared failure path.
		mPaymentSessionApi.updateSession(purchase, "failed");
		raisePurchaseFailed(error, purchase);
	}
	
	/**
	 * Shared failure path: it frees the purchase lock, drops the stored session and notifies the
	 * listener. It does not touch mCreatingSession, which onSessionCreatedFailed clears itself
	 * before calling here.
	 */
	private void raisePurchaseFailed(PaymentError error, PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::raisePurchaseFailed - Error: " + error.toString() + ", Purchase: " + purchase);
		mPurchasingPurchase = null;
		mSessionStorage.remove(purchase);
		mCallbacks.onPurchaseFailed(error, purchase);
	}

	@Override
	public void onProviderPurchaseCancelled(PaymentPurchase purchase) {
		Logger.verbose(LoggerTag.Purchase, "PaymentService::onProviderPurchaseCancelled - on purchase cancelled by user; " + purchase.toString());
		mPurchasingPurchase = null;
		// Frees the purchase lock and marks the server session "cancel". The stored session is not
		// removed here.
		mPaymentSessionApi.updateSession(purchase, "cancel");
		mCallbacks.onPurchaseCancelled(purchase);
	}
	
	@Override
	public void onProviderPurchaseConsumeSuccess(PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::onProviderPurchaseConsumeSuccess - purchase completed; " + purchase.toString());
		// The stored session is removed because the purchase is finished.
		mSessionStorage.remove(purchase);
		mCallbacks.onConsumeSuccess(purchase);
		// The entry is removed before advancing, so continuePendingPurchases moves on to the next
		// head instead of repeating this one. For a live purchase that is not in the list, the
		// removal changes nothing.
		mRebuiltPendingPurchasesWithData.remove(purchase);
		continueProcessingPendingPurchasesIfNeeded();
	}

	@Override
	public void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase purchase) 
	{
		Logger.debug(LoggerTag.Purchase, "PaymentService::onProviderPurchaseConsumeFailed - Error: " + error.toString() + ", Purchase ID: " + purchase.getProductIdentifier());
		mCallbacks.onConsumeFailed(error, purchase);
		// A failed entry is dropped too, so it cannot block the queue. Its stored session is kept.
		mRebuiltPendingPurchasesWithData.remove(purchase);
		continueProcessingPendingPurchasesIfNeeded();
	}
	
	// ===== Start of IPaymentSessionApiCallbacks interface
	
	@Override
	public void onSessionCreatedSuccess(SessionCreationResponse response, PaymentPurchase purchase) {
		Logger.debug(LoggerTag.CorporateSystems, "PaymentService::onSessionCreatedSuccess - on session created with purchase data " + purchase.toString());
		
		// The session is stored with the purchase before the provider is asked to buy. The
		// provider call is the same in both branches except for the product being replaced.
		final PaymentSession session = new PaymentSession( response.sessionId, response.token, response.status);
		purchase.Session = session;
		mSessionStorage.add(purchase);
		
		mCreatingSession = false;
		if(mProductToBeReplaced == null)
			mProvider.purchase(purchase);
		else {
			final PaymentProduct product = mProductToBeReplaced;
			mProductToBeReplaced = null;
			mProvider.purchase(purchase, product);
		}
	}

	@Override
	public void onSessionCreatedFailed(PaymentError error, PaymentPurchase purchase) {
		Logger.debug(LoggerTag.CorporateSystems, "PaymentService::onSessionCreatedFailed - on session not created with error " + error.toString());
		// Both flags are cleared before the failure path, so the next purchase call is not
		// rejected as busy.
		mCreatingSession = false;
		mProductToBeReplaced = null;
		raisePurchaseFailed(error, purchase);
	}
	
	@Override
	public void onProviderReceiptSentSuccess(PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::onProviderReceiptSentSuccess - on provider receipt sent; " + purchase.toString());
		// During pending resolution, control returns to the head entry, which now carries
		// IsValidationRequested and will be consumed. Otherwise the listener is told the purchase
		// was submitted, and the app is expected to consume it.
		if(mIsResolvingPendingPurchases) {
			continuePendingPurchases();
		}
		else {
			mCallbacks.onPurchaseSubmittedToWallet(purchase);
		}
	}

	@Override
	public void onProviderReceiptSentFailed(PaymentError error, PaymentPurchase purchase) {
		Logger.debug(LoggerTag.Purchase, "PaymentService::onProviderReceiptSentFailed - on provider receipt not sent with error " + error.toString());
		// During resolution a failed upload still advances to consume the head. Outside resolution
		// it is treated as a purchase failure, which also marks the session "failed".
		if(mIsResolvingPendingPurchases) {
			continuePendingPurchases();
		}
		else {
			onProviderPurchaseFailed(error, purchase);
		}
	}
	
	@Override
	public void onGetSessionSuccess(SessionGetResponse response, PendingPurchase purchase) {
		Logger.debug(LoggerTag.CorporateSystems, "PaymentService::onGetSessionSuccess - on session for purchase received " + response.toString());
		
		// The purchase is rebuilt from server-side session data. Receipt data is copied from the
		// provider's pending purchase below.
		final PaymentPurchase rebuiltPurchase = new PaymentPurchase(
				response.productId, 
				response.signature, 
				response.featureMainType, 
				response.featureSubType, 
				response.premiumAmount, 
				response.payload, 
				response.locale, 
				response.crmTargetId, 
				0, 
				0, 
				false,
				response.bonusPremiumAmount,
				response.bonusExpiresAt
				);
		
		// If the provider supplied no product, one is built from the response, with a price string
		// formatted by getLocalizedPrice.
		if(purchase.Product == null) {
			PaymentProduct product = new PaymentProduct(
				response.productId, 
				response.isSubscription ? PaymentProductType.Subscription : PaymentProductType.Consumable, 
				response.price, 
				response.currency,
				getLocalizedPrice(response.price, response.locale, response.currency), 
				response.productId,
				""
			);
			
			rebuiltPurchase.Product = product;
		}
		else {
			rebuiltPurchase.Product = purchase.Product;
		}
		
		PaymentSession session = new PaymentSession( response.sessionId, response.token, response.status);
		rebuiltPurchase.Session = session;
		rebuiltPurchase.ProviderReceipt = purchase.ProviderReceipt;
		rebuiltPurchase.ProviderPurchaseData = purchase.ProviderPurchaseData;
		
		// Appends the rebuilt purchase and moves on to the next queued pending purchase.
		processPendingProducts( rebuiltPurchase );
	}
	
	/**
	 * amount is in minor units of the currency. For example, 499 with "en_US" and "USD" has 2
	 * fraction digits, giving 4.99, which is formatted as "$4.99". A locale such as "en" splits
	 * into one part, and an empty currency returns the raw amount, e.g. "499".
	 * Currency.getInstance throws IllegalArgumentException for an unknown code.
	 */
	String getLocalizedPrice(long amount, String locale, String currency) {
		BigDecimal price = new BigDecimal(amount);
		
		// The locale is written as language + "_" + country code
		// eg. en_US
		String[] localeSplit = locale.split("_");
		
		if(localeSplit.length != 2 || currency.isEmpty()) {
			return String.valueOf(amount);
		}
		
		Currency c = Currency.getInstance(currency);
		int decimalsAmount = c.getDefaultFractionDigits();
		price = price.movePointLeft(decimalsAmount);
		Locale l = new Locale(localeSplit[0], localeSplit[1]);
		return NumberFormat.getCurrencyInstance(l).format(price);
	}
	
	@Override
	public void onGetSessionFailed(PaymentError error, PendingPurchase purchase) {
		Logger.debug(LoggerTag.CorporateSystems, "PaymentService::onGetSessionFailed - on session for purchase failed with error " + error.toString());
		// The purchase is kept but without a session. continuePendingPurchases will therefore send
		// its receipt for validation instead of consuming it directly.
		final PaymentPurchase rebuiltPurchase = new PaymentPurchase( purchase );
		rebuiltPurchase.Session = null;
		processPendingProducts( rebuiltPurchase );
	}
	
	/**
	 * Takes one queue entry per call. With a valid session, it waits for getSession, whose
	 * callbacks return here through the overload below. Without one, it rebuilds the entry and
	 * recurses at once. For example, with three pending purchases where only the second has a
	 * stored session: the first is rebuilt immediately, the second waits for the API, and the
	 * third follows that callback.
	 */
	private void processPendingProducts() {
		Logger.debug(LoggerTag.PendingPurchase, "PaymentService::processPendingPurchases - processing pending purchases");
		if(!mPendingPurchases.isEmpty()) {
			PendingPurchase purchase = mPendingPurchases.remove(0);
			Logger.debug(LoggerTag.PendingPurchase, "PaymentService::processPendingPurchasesWithoutState - set current purchase from pending purchase; " + purchase.toString());
			
			if(purchase.Session == null) {
				purchase.Session = mSessionStorage.get( purchase );
			}

			if(PaymentSession.isValid(purchase.Session)) {
				mPaymentSessionApi.getSession(purchase);
			}
			else {
				final PaymentPurchase rebuiltPurchase = new PaymentPurchase( purchase );
				processPendingProducts( rebuiltPurchase );
			}
		}
		else {
			// The listener receives the service's own rebuilt list, which changes later as entries
			// are resolved.
			mRequestingPendingPurchases = false;
			mCallbacks.onPendingPurchasesRequestSuccess(mRebuiltPendingPurchasesWithData);
			if(mAutoResolvePendingPurchases) {
				continuePendingPurchases();
			}
		}
	}
	
	/**
	 * Package-visible step used by the session callbacks: it appends one enriched purchase, then
	 * continues draining the queue.
	 */
	void processPendingProducts( final PaymentPurchase rebuiltPurchase ) {
		mRebuiltPendingPurchasesWithData.add(rebuiltPurchase);
		processPendingProducts();
	}

	/**
	 * Returns null until a connect call has passed validation.
	 */
	PaymentConfig getPaymentConfig() {
		return mCachedConfiguration;
	}
}
