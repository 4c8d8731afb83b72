/*
 * Native function that returns a newly generated random UUID string on every call, ignoring its
 * context and arguments.
 */
package com.soldelin.grepolis.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.util.UUID;

public class GetID implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		String uniqueID = UUID.randomUUID().toString();
		FREObject retval = null;
		try {
			retval = FREObject.newObject(uniqueID);
		} catch (FREWrongThreadException ex) {
			Log.e("grepolis", "get en error");	
		}
		// Null when the runtime refuses to build the object on this thread; the failure is only
		// logged.
		return retval;
	}

}
