/*
 * Native function that starts the shared network-change registration on the application context,
 * then returns null to the runtime.
 */
package com.soldelin.extensions.android.deviceinfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class NetworkChangeRegisterFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {
		DeviceInfoContext.registerOnNetworkChange(context.getActivity().getApplicationContext());
		return null;
	}

}
