/*
 * An extension context that offers exactly one function, registered under the name GetID;
 * disposing it does nothing.
 */
package com.soldelin.grepolis.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEDeviceIDContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map on each call, so changes a caller makes to it do not carry over.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("GetID", new GetID());
		return functions;
	}

	@Override
	public void dispose() {
	}

}
