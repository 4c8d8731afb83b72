/*
 * Turns payment-service callbacks into events dispatched through a PaymentExtensionContext, each
 * tagged with one of the event-code constants below. Failures that carry no purchase pack their
 * error code and message into a JSON string. Purchase callbacks instead pass the purchase object
 * together with the raw message and code. The bridge also keeps the context's purchase list in
 * step: a purchase is added when submitted to the wallet and removed when it fails or is consumed.
 * Cancelled purchases and failed consumes leave that list untouched. The context is given once at
 * construction and shared by every callback.
 */
package com.soldelin.payment;

import com.soldelin.core.frontend.payment.IPaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import org.json.JSONObject;

import java.util.List;

public class PaymentCallbacksBridge implements IPaymentCallbacks{
	
	/**
	 * Event codes passed as the first argument of each dispatch; the receiving side matches on
	 * these exact strings.
	 */
	private static final String CONNECTED_TO_SERVICE = "CONNECTED_TO_SERVICE";
	private static final String CONNECT_TO_SERVICE_FAILED = "CONNECT_TO_SERVICE_FAILED";
	private static final String CONSUME_FAILED = "CONSUME_FAILED";
	private static final String CONSUME_SUCCESS = "CONSUME_SUCCESS";
	private static final String CONTINUE_PENDING_PURCHASES_FINISHED = "CONTINUE_PENDING_PURCHASES_FINISHED";
	private static final String INITIALIZATION_OF_SERVICE = "INITIALIZATION_OF_SERVICE";
	private static final String INITIALIZATION_OF_SERVICE_FAILED = "INITIALIZATION_OF_SERVICE_FAILED";
	private static final String PENDING_PURCHASES_REQUEST_FAILED = "PENDING_PURCHASES_REQUEST_FAILED";
	private static final String PENDING_PURCHASES_REQUEST_SUCCESS = "PENDING_PURCHASES_REQUEST_SUCCESS";
	private static final String PRODUCTS_REQUEST_FAILED = "PRODUCTS_REQUEST_FAILED";
	private static final String PRODUCTS_REQUEST_SUCCESS = "PRODUCTS_REQUEST_SUCCESS";
	private static final String PURCHASE_CANCELLED = "PURCHASE_CANCELLED";
	private static final String PURCHASE_FAILED = "PURCHASE_FAILED";
	private static final String PURCHASE_SUBMITTED_TO_WALLET = "PURCHASE_SUBMITTED_TO_WALLET";
	
	/**
	 * Target of every dispatch and holder of the purchase list; it is not checked for null, so a
	 * null context breaks the first callback.
	 */
	private PaymentExtensionContext paymentContext;
	
	public PaymentCallbacksBridge(PaymentExtensionContext paymentContext) {
		this.paymentContext = paymentContext;
	}

	@Override
	public void onInitializationSuccess() {
		paymentContext.dispatchEventWithMessage(INITIALIZATION_OF_SERVICE, "");
	}

	@Override
	public void onInitializationFailed(PaymentError paymentError) {
		// The code is turned into text before packing, so the JSON always carries it as a quoted
		// string.
		String message = errorMessageString(String.valueOf(paymentError.ErrorCode.getValue()), paymentError.Message);
		paymentContext.dispatchEventWithMessage(INITIALIZATION_OF_SERVICE_FAILED, message);
	}

	@Override
	public void onConnectSuccess() {
		paymentContext.dispatchEventWithMessage(CONNECTED_TO_SERVICE, "");
	}

	@Override
	public void onConnectFailed(PaymentError paymentError) {
		String message = errorMessageString(String.valueOf(paymentError.ErrorCode.getValue()), paymentError.Message);
		paymentContext.dispatchEventWithMessage(CONNECT_TO_SERVICE_FAILED, message);
	}

	@Override
	public void onProductsRequestSuccess(List<PaymentProduct> products) {
		paymentContext.dispatchEventAndSetProductList(PRODUCTS_REQUEST_SUCCESS, products);
	}

	@Override
	public void onProductsRequestFailed(PaymentError paymentError) {
		String message = errorMessageString(String.valueOf(paymentError.ErrorCode.getValue()), paymentError.Message);
		paymentContext.dispatchEventWithMessage(PRODUCTS_REQUEST_FAILED, message);
	}

	@Override
	public void onPendingPurchasesRequestSuccess(List<PaymentPurchase> purchases) {
		// Only the count of pending purchases is sent, e.g. "2" for two; the purchase objects
		// themselves are not forwarded.
		paymentContext.dispatchEventWithMessage(PENDING_PURCHASES_REQUEST_SUCCESS, String.valueOf(purchases.size()));
	}

	@Override
	public void onPendingPurchasesRequestFailed(PaymentError paymentError) {
		String message = errorMessageString(String.valueOf(paymentError.ErrorCode.getValue()), paymentError.Message);
		paymentContext.dispatchEventWithMessage(PENDING_PURCHASES_REQUEST_FAILED, message);
	}

	@Override
	public void onContinuePendingPurchasesFinished() {
		paymentContext.dispatchEventWithMessage(CONTINUE_PENDING_PURCHASES_FINISHED, "");
	}

	@Override
	public void onPurchaseSubmittedToWallet(PaymentPurchase purchase) {
		// Stored before dispatching, so the context already holds the purchase when the event goes
		// out.
		paymentContext.addPurchase(purchase);
		paymentContext.dispatchEventWithPurchaseData(PURCHASE_SUBMITTED_TO_WALLET, "", "", purchase);
	}

	@Override
	public void onPurchaseCancelled(PaymentPurchase purchase) {
		paymentContext.dispatchEventWithPurchaseData(PURCHASE_CANCELLED, "", "", purchase);
	}

	@Override
	public void onPurchaseFailed(PaymentError paymentError, PaymentPurchase purchase) {
		// Removed before the event, so the context no longer lists it while the failure is
		// handled; a cancelled purchase, by contrast, stays listed.
		paymentContext.removePurchase(purchase);
		// Message and code go as separate arguments here, not in the JSON form used by failures
		// without a purchase.
		paymentContext.dispatchEventWithPurchaseData(PURCHASE_FAILED, paymentError.Message, String.valueOf(paymentError.ErrorCode.getValue()), purchase);
	}

	@Override
	public void onConsumeSuccess(PaymentPurchase purchase) {
		// A successful consume removes the purchase from the context's list before the event is
		// sent.
		paymentContext.removePurchase(purchase);
		paymentContext.dispatchEventWithPurchaseData(CONSUME_SUCCESS, "", "", purchase);
	}

	@Override
	public void onConsumeFailed(PaymentError paymentError, PaymentPurchase purchase) {
		// The purchase is kept in the context's list here, unlike after a successful consume.
		paymentContext.dispatchEventWithPurchaseData(CONSUME_FAILED, paymentError.Message, String.valueOf(paymentError.ErrorCode.getValue()), purchase);
	}
	
	/**
	 * Code "3" and message bad "id" give {"errorCode":"3","message":"bad \"id\""}; the message is
	 * quoted and escaped by JSONObject.quote.
	 */
	private String errorMessageString(String errorCode, String message) {
		return "{" + 
			   	"\"errorCode\":" + "\"" + errorCode + "\"," +
			   	"\"message\":" + JSONObject.quote(message) +
		   	   "}";
	}
}
