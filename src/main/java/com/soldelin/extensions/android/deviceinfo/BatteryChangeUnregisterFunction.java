/*
 * Native function that ends the shared battery-change registration, if one is active, on the
 * application context and returns null.
 */
package com.soldelin.extensions.android.deviceinfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class BatteryChangeUnregisterFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {
		DeviceInfoContext.unregisterFromBatteryChange(context.getActivity().getApplicationContext());
		return null;
	}

}
