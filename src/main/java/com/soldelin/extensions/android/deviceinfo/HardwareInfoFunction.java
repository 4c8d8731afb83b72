/*
 * Reads the device's manufacturer, model, device name, OS release and API level from
 * android.os.Build and returns them to ActionScript as one HardwareInfo object that the AIR
 * runtime builds.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class HardwareInfoFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {

		FREObject result = null;
		try {
			// The argument order (manufacturer, model, device, OS version, API level) must match
			// the ActionScript HardwareInfo constructor.
			result = FREObject.newObject("com.soldelin.extensions.deviceinfo.HardwareInfo",
					new FREObject[] {
							FREObject.newObject(Build.MANUFACTURER),
							FREObject.newObject(Build.MODEL),
							FREObject.newObject(Build.DEVICE),
							FREObject.newObject(Build.VERSION.RELEASE),
							FREObject.newObject(Build.VERSION.SDK_INT)
			});
		} catch (Exception e) {
			// Every exception is only logged, so when building the object fails the caller gets
			// null instead of an error.
			Log.e("DeviceInfo", e.toString());
		}

		return result;
	}

}
