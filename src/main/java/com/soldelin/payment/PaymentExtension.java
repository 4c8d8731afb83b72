/*
 * Extension entry point that logs its initialization and returns a new PaymentExtensionContext for
 * any requested context type; dispose does nothing.
 */
package com.soldelin.payment;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class PaymentExtension implements FREExtension{
	private static final String TAG = "PAYMENT_EXTENSION";

	@Override
	public void initialize() {
		Log.d(TAG, "PaymentExtension initialize");
	}

	@Override
	public FREContext createContext(String contextType) {
		return new PaymentExtensionContext();
	}

	@Override
	public void dispose() {

	}

}
