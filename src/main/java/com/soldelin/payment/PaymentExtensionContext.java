/*
 * Bridges an Adobe AIR native extension to a payment service: getFunctions exposes eleven named
 * functions that ActionScript calls, each implemented by an inner class that reads its arguments
 * and forwards to paymentService. initializeService must run first, because it creates that
 * service. Every other function checks for a missing service and then reports failure through
 * callbacks or returns null. Most results reach ActionScript as asynchronous status events sent
 * through the dispatcher methods, not as return values. Shared state is the service plus two
 * lists: products, filled by dispatchEventAndSetProductList and read by getProductList, and
 * purchases, kept by addPurchase and removePurchase and searched by consume.
 */
package com.soldelin.payment;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.soldelin.core.frontend.payment.IPaymentCallbacks;
import com.soldelin.core.frontend.payment.IPaymentService;
import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.google.ProviderGoogle;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.storage.SessionStorage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentExtensionContext extends FREContext {
    //region Class Variables

	// Tag for the log messages
	private static final String TAG = "com.soldelin.payment.PaymentExtensionContext";

	/**
	 * Replaced wholesale by dispatchEventAndSetProductList and never merged. It starts empty, so
	 * getProductList returns null until a product list has been delivered.
	 */
	public List<PaymentProduct> purchasableProducts = new ArrayList<>();
	/**
	 * Filled by addPurchase and pruned by removePurchase. ConsumeFunction searches it to turn the
	 * product id, session id and token sent from ActionScript back into a PaymentPurchase object.
	 */
	public List<PaymentPurchase> activePurchases = new ArrayList<>();

	// Status event codes and exposed function names
	private static final String LOG = "LOG";
	/**
	 * Status event codes used by d and e, kept apart from the method-name codes that the
	 * dispatcher methods send.
	 */
	private static final String LOG_ERROR = "LOG_ERROR";

	/**
	 * These strings are the keys of the map built in getFunctions, so ActionScript must call the
	 * functions by exactly these names.
	 */
	private static final String METHOD_INITIALIZE = "initializeService";
	private static final String METHOD_CONNECT = "connectToService";
	private static final String METHOD_IS_CONNECTED_TO_SERVICE = "isConnectedToService";
	private static final String METHOD_REQUEST_PRODUCTS = "requestProducts";
	private static final String METHOD_GET_PRODUCT_LIST = "getProductList";
	private static final String METHOD_REQUEST_PENDING_PURCHASES = "requestPendingPurchases";
	private static final String METHOD_CONTINUE_PENDING_PURCHASES = "continuePendingPurchases";
	private static final String METHOD_PURCHASE_PRODUCT = "purchaseProduct";
	private static final String METHOD_CONSUME = "consume";
	private static final String METHOD_DISCONNECT = "disconnectFromService";
	private static final String METHOD_CREATE_PAYMENT_SESSION_TRACKING_ID = "createPaymentSessionTrackingId";

	/**
	 * The accepted values of the first connectToService argument. Develop and staging both select
	 * PaymentEnvironment.STAGING.
	 */
	private static final String CONFIG_STAGING = "CONFIG_STAGING";
	private static final String CONFIG_PRODUCTION = "CONFIG_PRODUCTION";
	private static final String CONFIG_DEVELOP = "CONFIG_DEVELOP";

	/**
	 * Null until initializeService succeeds in creating it, and null again after dispose. Each
	 * exposed function checks it before use.
	 */
	private IPaymentService paymentService;
	private IPaymentProvider provider;
	/**
	 * Created around this context. Functions report the failures they detect through it instead of
	 * throwing to ActionScript.
	 */
	private IPaymentCallbacks callbacks = new PaymentCallbacksBridge(this);

	//endregion

	//region FREContext Implementation

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Builds a fresh map with new function objects on each call. The inner classes all read
		// and write this context's fields, whichever map they came from.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put(METHOD_INITIALIZE, new PaymentExtensionContext.InitializeServiceFunction());
		functions.put(METHOD_CONNECT, new PaymentExtensionContext.ConnectToServiceFunction());
		functions.put(METHOD_IS_CONNECTED_TO_SERVICE, new PaymentExtensionContext.IsConnectToServiceFunction());
		functions.put(METHOD_REQUEST_PRODUCTS, new PaymentExtensionContext.RequestProductsFunction());
		functions.put(METHOD_GET_PRODUCT_LIST, new PaymentExtensionContext.GetProductListFunction());
		functions.put(METHOD_REQUEST_PENDING_PURCHASES, new PaymentExtensionContext.RequestPendingPurchasesFunction());
		functions.put(METHOD_CONTINUE_PENDING_PURCHASES, new PaymentExtensionContext.ContinuePendingPurchasesFunction());
		functions.put(METHOD_PURCHASE_PRODUCT, new PaymentExtensionContext.PurchaseProductFunction());
		functions.put(METHOD_CONSUME, new PaymentExtensionContext.ConsumeFunction());
		functions.put(METHOD_DISCONNECT, new PaymentExtensionContext.DisconnectFromServiceFunction());
		functions.put(METHOD_CREATE_PAYMENT_SESSION_TRACKING_ID, new PaymentExtensionContext.CreatePaymentSessionTrackingIdFunction());

		return functions;
	}

	@Override
	public void dispose() {
		// After this, calls that check paymentService take their not-initialized branch.
		this.paymentService = null;
		this.callbacks = null;
	}

	//endregion

	//region Internal Helpers

	public void d(String tag, String msg) {
		// Each message goes to the Android log and also, asynchronously, to ActionScript as a LOG
		// event whose level is "tag: msg".
		Log.d(tag, msg);
		dispatchStatusEventAsync(LOG, tag + ": " + msg);
	}

	public void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		// The throwable is appended through its toString, so ActionScript gets its class and
		// message but not the stack trace.
		dispatchStatusEventAsync(LOG_ERROR, tag + ": " + msg + "\nthrowable:\n" + tr);
	}

	//region Dispatchers

	public void dispatchEventWithMessage(String methodName, String message) {
		// The method name becomes the event code and the message becomes the event level.
		dispatchStatusEventAsync(methodName, message);
	}

	public void dispatchEventAndSetProductList(String methodName, List<PaymentProduct> products) {
		// The event carries an empty level, so the ActionScript side has to call getProductList to
		// read the stored products.
		purchasableProducts = products;
		dispatchStatusEventAsync(methodName, "");
	}

	public void dispatchEventWithPurchaseData(String methodName, String message, String errorCode, PaymentPurchase purchase) {
		dispatchStatusEventAsync(methodName,
				getPurchaseDataAsString(purchase, message, errorCode));
	}

	//endregion

	public void addPurchase(PaymentPurchase p) {
		// A null list makes adding a silent no-op.
		if (activePurchases != null) {
			activePurchases.add(p);
		}
	}

	public void removePurchase(PaymentPurchase p) {
		if (activePurchases != null) {
			// Matching uses equals. List.remove(p) then drops the first element equal to p, so
			// with duplicates only one copy goes per call.
			for (PaymentPurchase purchase : activePurchases) {
				if (purchase.equals(p)) {
					activePurchases.remove(p);
					// stop iterating: the list was modified
					break;
				}
			}
		}
	}

	/**
	 * Builds a JSON object by string concatenation, with every value written as a string; text
	 * values are quoted and escaped by JSONObject.quote. A purchase without a Session gives
	 * "sessionId":"-1" and "token":"", one without a Product "productName":"".
	 */
	private String getPurchaseDataAsString(PaymentPurchase purchase, String message, String errorCode) {
		// Sentinel values for a purchase that has no Session.
		int sessionId = -1;
		String token = "";
		if (purchase.Session != null) {
			sessionId = purchase.Session.SessionId;
			token = purchase.Session.Token;
		}
		// The premiumAmount, sessionId and errorCode values are written between quotes without
		// going through quote(). For example, session id 42 and error code "3" give
		// "sessionId":"42" and "errorCode":"3".
		return "{" +
				"\"productId\":" + JSONObject.quote(String.valueOf(purchase.getProductIdentifier())) + "," +
				"\"signature\":" + JSONObject.quote(String.valueOf(purchase.Signature)) + "," +
				"\"featureMainType\":" + JSONObject.quote(String.valueOf(purchase.FeatureMainType)) + "," +
				"\"featureSubType\":" + JSONObject.quote(String.valueOf(purchase.FeatureSubType)) + "," +
				"\"productName\":" + JSONObject.quote(purchase.Product != null ? String.valueOf(purchase.Product.LocalizedTitle) : "") + "," +
				"\"premiumAmount\":\"" + purchase.PremiumAmount + "\"," +
				"\"sessionId\":\"" + sessionId + "\"," +
				"\"token\":" + JSONObject.quote(String.valueOf(token)) + "," +
				"\"errorCode\":\"" + errorCode +"\"," +
				"\"message\":" + JSONObject.quote(message) +
				"}";
	}

	/**
	 * Each product field is wrapped separately with FREObject.newObject. Building AIR objects
	 * throws FREWrongThreadException when called off the thread the runtime invoked the extension
	 * on.
	 */
	private FREObject convertToFREProduct(PaymentProduct product) throws FREWrongThreadException, FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException {
		// The argument order must match the constructor parameters of the ActionScript class
		// com.soldelin.payment.Product.
		return FREObject.newObject("com.soldelin.payment.Product",
				new FREObject[]{
						FREObject.newObject(product.ProductIdentifier),
						FREObject.newObject(product.LocalizedTitle),
						FREObject.newObject(product.Description),
						FREObject.newObject(product.LocalizedPrice),
						FREObject.newObject(product.PriceInCents),
						FREObject.newObject(product.CurrencyCode)
				});
	}

	/**
	 * A match needs all three values to agree. The first match in list order is returned, and null
	 * comes back when none matches. Each purchase compared is expected to carry a Session.
	 */
	private PaymentPurchase getPurchaseWithSpecificData(String productIdentifier, int sessionId, String token) {
		if (activePurchases != null) {
			for(PaymentPurchase purchase : activePurchases) {
				if (purchase.getProductIdentifier().equals(productIdentifier) &&
						purchase.Session.SessionId == sessionId &&
						purchase.Session.Token.equals(token)) {
					return purchase;
				}
			}
		}
		return null;
	}

	//endregion

	//region FREFunction Implementations
	private class InitializeServiceFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Initializing PaymentService");
			try {
				// Each call builds a new service and replaces any earlier one, wiring in the
				// Google provider, the session API, session storage and the shared callbacks.
				paymentService = new PaymentService(
						context.getActivity(), callbacks, new PaymentSessionApi(),
						new ProviderGoogle(), new SessionStorage());

				paymentService.initialize();
			} catch (Exception e) {
				// Any failure in constructing or initializing is reported as an initialization
				// failure, and null is returned to ActionScript.
				callbacks.onInitializationFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized. " + e.getLocalizedMessage()));
			}
			return null;
		}
	}

	private class ConnectToServiceFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG,"Connecting to Service");
			try {
				// Arguments are positional: environment, app id, package name, signature, game id,
				// then three optional strings that may be passed as null.
				String env = args[0].getAsString();
				String appID = args[1].getAsString();
				String packageName = args[2].getAsString();
				String signature = args[3].getAsString();
				int gameId = args[4].getAsInt();
				String categoryId = null;
				if(args[5] != null) {
					categoryId = args[5].getAsString();
				}
				String reservationID = null;
				if(args[6] != null) {
					reservationID = args[6].getAsString();
				}
				String advertisingID = null;
				if(args[7] != null) {
					advertisingID = args[7].getAsString();
				}

				PaymentConfig paymentConfig = null;

				// For example, "CONFIG_DEVELOP" and "CONFIG_STAGING" both build a STAGING config.
				// An env matching none of the three leaves paymentConfig null, and that null is
				// passed on to connect.
				if (env.equals(CONFIG_DEVELOP) || env.equals(CONFIG_STAGING)) {
					paymentConfig = new PaymentConfig(
							PaymentEnvironment.STAGING, gameId, signature, packageName, appID, categoryId,
							reservationID, advertisingID);
				} else if (env.equals(CONFIG_PRODUCTION)) {
					paymentConfig = new PaymentConfig(
							PaymentEnvironment.PRODUCTION, gameId, signature, packageName, appID, categoryId,
							reservationID, advertisingID);
				}

				// The config is read before this check, so bad arguments reach the outer catch and
				// onConnectFailed even when no service exists.
				if (paymentService == null) {
					d(TAG, "Payment service is not initialized");
					callbacks.onConnectFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized. "));
					return null;
				}

				// This inner catch separates failures inside connect from argument-reading
				// failures, which the outer catch handles.
				try {
					paymentService.connect(paymentConfig);
				} catch (Exception e) {
					d(TAG, "Connection to Service failed");
					callbacks.onConnectFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "json parsing error: " + e.getLocalizedMessage()));
				}
			} catch (Exception e) {
				e(TAG, "Uncaught exception encountered", e);
				callbacks.onConnectFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized. "));
			}
			return null;
		}
	}

	private class IsConnectToServiceFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Is Connected to Service");
			try {
				// An uninitialized service answers false, not null, so ActionScript gets a plain
				// boolean.
				if (paymentService == null) {
					d(TAG, "Payment service is not initialized");
					return FREObject.newObject(false);
				}
				try {
					// If isConnected throws, null is returned, which lets the caller tell an error
					// apart from false.
					return FREObject.newObject(paymentService.isConnected());
				} catch (Exception e) {
					d(TAG, "Check if service is connected failed");

					return null;
				}
			} catch (Exception e) {
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}

	private class RequestProductsFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Request Products");

			if (paymentService == null) {
				d(TAG, "Payment service is not initialized");
				callbacks.onProductsRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized. "));
				return null;
			}

			try {
				// The argument must be an AIR array of strings; any other type throws here and is
				// reported through onProductsRequestFailed. For example, ["gold","gems"] becomes a
				// two-element list in the same order.
				FREArray freProductIds = (FREArray) args[0];

				// getLength returns a long, which is narrowed to int to size the list.
				long productIdLength = freProductIds.getLength();
				List<String> productIds = new ArrayList<>((int) productIdLength);
				for (int i = 0; i < productIdLength; i++) {
					FREObject id = freProductIds.getObjectAt(i);
					productIds.add(id.getAsString());
				}

				paymentService.requestProducts(productIds);
			} catch (Exception e) {
				callbacks.onProductsRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "json parsing error: " + e.getLocalizedMessage()));
			}
			return null;
		}
	}

	private class GetProductListFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Get Product List");

			FREArray array = null;
			// An empty list returns null instead of an empty array.
			if (purchasableProducts.size() > 0) {
				try {
					// Creates a fixed-length typed Vector of Product. If conversion fails partway,
					// the array is returned with only the slots filled so far.
					array = FREArray.newArray("com.soldelin.payment.Product", purchasableProducts.size(), true);

					for (int i = 0; i < purchasableProducts.size(); i++) {
						PaymentProduct product = purchasableProducts.get(i);
						array.setObjectAt(i, convertToFREProduct(product));
					}
				} catch (Exception e) {
					e(TAG, "Uncaught exception encountered", e);
				}
			}
			return array;
		}
	}

	private class RequestPendingPurchasesFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Request Pending Purchases");

			try {
				// The flag is read before the service check, so an argument of the wrong type is
				// reported as a failed request even when the service is missing.
				Boolean disableAutoContinue = args[0].getAsBool();

				if (paymentService == null) {
					d(TAG, "Payment service is not initialized");
					callbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized."));
					return null;
				}
				paymentService.requestPendingPurchases(disableAutoContinue);
			} catch (FRETypeMismatchException e) {
				callbacks.onPendingPurchasesRequestFailed(
						new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Failed to request pending purchase."));
				e(TAG, "Failed to request pending purchase", e);
				e.printStackTrace();
			} catch (Exception e) {
				callbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError,
						"Failed to request pending purchase. Uncaught exception encountered."));
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}

	private class ContinuePendingPurchasesFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Continue Pending Purchase");

			// Unlike most functions, this one reports a missing service only to the log, with no
			// failure callback.
			if (paymentService == null) {
				d(TAG, "Payment service is not initialized");
				return null;
			}

			try {
				paymentService.continuePendingPurchases();
			} catch (Exception e) {
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}

	private class PurchaseProductFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Purchase Product");

			// Failures here are reported with an empty PaymentPurchase, because no purchase has
			// been built yet.
			if (paymentService == null) {
				callbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized. "), new PaymentPurchase());
				return null;
			}

			try {

				// Arguments are positional: product id, card tracking id, purchase id, additional
				// info and an int turn pack.
				final String productIdentifier = args[0].getAsString();
				String creditCardTrackingID = args[1].getAsString();
				String purchaseID = args[2].getAsString();
				String additionalInfo = args[3].getAsString();
				int turnPack = args[4].getAsInt();

				PaymentPurchase purchase =
						new PaymentPurchase(productIdentifier, creditCardTrackingID, purchaseID, additionalInfo, turnPack);
				paymentService.purchase(purchase);
			} catch (Exception e) {
				callbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "On Purchase Failed. Uncaught exception encountered."), new PaymentPurchase());
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}

	private class ConsumeFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Consume Purchase");

			if (paymentService == null) {
				callbacks.onConsumeFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Service not initialized. "), new PaymentPurchase());
				return null;
			}

			try {
				// The three values must match a stored active purchase exactly, in the same form
				// in which they were sent out in purchase event data.
				String productIdentifier = args[0].getAsString();
				int sessionId = args[1].getAsInt();
				String token = args[2].getAsString();

				// When no stored purchase matches, null is what gets passed to consume.
				PaymentPurchase purchase = getPurchaseWithSpecificData(productIdentifier, sessionId, token);
				paymentService.consume(purchase);
			} catch (Exception e) {
				callbacks.onConsumeFailed(new PaymentError(ErrorCodes.PaymentJsonSerializationError, "Consume failed. Uncaught exception encountered."), new PaymentPurchase());
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}

	private class DisconnectFromServiceFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Disconnecting from Service");
			try {
				// With no service there is nothing to disconnect, so the call returns quietly
				// without a callback.
				if (paymentService == null) {
					return null;
				}

				paymentService.disconnect();
			} catch (Exception e) {
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}

	private class CreatePaymentSessionTrackingIdFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			d(TAG, "Create Payment Session Tracking Id");

			try {
				// Returns null both when no service exists and when creating the tracking id
				// throws.
				if (paymentService == null) {
					return null;
				}

				// The tracking id is wrapped as an AIR object and returned synchronously, unlike
				// most results, which arrive as events.
				return FREObject.newObject(paymentService.createPaymentSessionTrackingId());
			} catch (Exception e) {
				e(TAG, "Uncaught exception encountered", e);
			}
			return null;
		}
	}
	//endregion
}
