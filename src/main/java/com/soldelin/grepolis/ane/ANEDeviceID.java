/*
 * Extension entry point returning a new ANEDeviceIDContext for any context type; initialize and
 * dispose do nothing.
 */
package com.soldelin.grepolis.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEDeviceID implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
		return new ANEDeviceIDContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}

}
