/*
 * Implements the AIR native extension entry point, in which every context request returns a new
 * GooglePlayServicesDummyExtensionContext and the lifecycle callbacks do nothing.
 */
package com.soldelin;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Dummy extension that always creates a {@link GooglePlayServicesDummyExtensionContext}.
 */

public class GooglePlayServicesDummyExtension implements FREExtension
{
	@Override
	public void initialize() { }

	@Override
	public FREContext createContext(String extId)
	{
		return new GooglePlayServicesDummyExtensionContext();
	}

	@Override
	public void dispose() {}
}
