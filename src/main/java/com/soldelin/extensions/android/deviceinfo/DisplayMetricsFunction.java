/*
 * Fills a DisplayMetrics from the activity's default display and passes its seven values as
 * constructor arguments of a DisplayMetrics object on the runtime side.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class DisplayMetricsFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {

		Display display = context.getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		display.getMetrics(displayMetrics);

		FREObject result = null;
		try {
			// Argument order must match the runtime constructor: density, densityDpi,
			// scaledDensity, xdpi, ydpi, then width and height in pixels.
			result = FREObject.newObject("com.soldelin.extensions.deviceinfo.DisplayMetrics", 
					new FREObject[] {
							FREObject.newObject(displayMetrics.density), 
							FREObject.newObject(displayMetrics.densityDpi),
							FREObject.newObject(displayMetrics.scaledDensity),
							FREObject.newObject(displayMetrics.xdpi),
							FREObject.newObject(displayMetrics.ydpi),
							FREObject.newObject(displayMetrics.widthPixels),
							FREObject.newObject(displayMetrics.heightPixels)
			});
		} catch (Exception e) {
			// On failure the message is logged and null is returned.
			Log.e("DeviceInfo:", e.getMessage());
		}

		return result;
	}

}
