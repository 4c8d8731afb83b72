/*
 * Extension entry point: each createContext call builds a new DeviceInfoContext, which rebinds the
 * shared receivers to itself, and only the latest context is kept.
 */
package com.soldelin.extensions.android.deviceinfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DeviceInfoExtension implements FREExtension {
	@SuppressWarnings("unused")
	private DeviceInfoContext deviceInfoContext;

	public FREContext createContext(String extId) {
		deviceInfoContext = new DeviceInfoContext(extId);		
		return deviceInfoContext;
	}

	public void dispose() {

	}

	public void initialize() {

	}

}
