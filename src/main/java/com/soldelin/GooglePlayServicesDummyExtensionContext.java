/*
 * An ActionScript extension context that offers no functions and does nothing when it is disposed.
 */
package com.soldelin;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Context of {@link GooglePlayServicesDummyExtension}: it offers no functions.
 */
public class GooglePlayServicesDummyExtensionContext extends FREContext
{
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A new empty map on each call, so a caller that adds to it does not change what later
		// calls return.
		return new HashMap<String, FREFunction>();
	}

	@Override
	public void dispose() {}
}
