/*
 * Creates a throwaway WebView on the application context and returns the default user agent string
 * from its settings as a runtime string.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.util.Log;
import android.webkit.WebView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class DefaultUserAgentFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {
		
		FREObject result = null;
		// Only a wrong-thread error is caught here; it is logged and null is returned.
		try {	
			WebView webView = new WebView(context.getActivity().getApplicationContext());
			result = FREObject.newObject(webView.getSettings().getUserAgentString());
		} catch (FREWrongThreadException e) {
			Log.e("DeviceInfo", e.toString());
		}		
		return result;
	}
}
