/*
 * Reads the battery state through DeviceInfoContext and passes its level and temperature, in that
 * order, as constructor arguments of a BatteryStatus object on the runtime side.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class BatteryStatusFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {			
		BatteryStatus batteryStatus = DeviceInfoContext.getBatteryState(context.getActivity().getApplicationContext());
		FREObject result = null;
		try {			
			result = FREObject.newObject("com.soldelin.extensions.deviceinfo.BatteryStatus", 
					new FREObject[] {
							FREObject.newObject(batteryStatus.level),							
							FREObject.newObject(batteryStatus.temperature)
			});
		} catch (Exception e) {	
			// Any failure while building the object gives null to the caller.
			result = null;
			Log.e("BatteryStatusFunction", "error");
		}		
		return result;
	}

}
