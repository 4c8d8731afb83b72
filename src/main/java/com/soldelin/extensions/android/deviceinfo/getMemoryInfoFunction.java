/*
 * Reports the Java heap in use by this process, total heap minus its free part, as the single
 * constructor argument of a MemoryInfo object on the runtime side.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class getMemoryInfoFunction implements FREFunction{

	public FREObject call(FREContext context, FREObject[] args) {
		
		FREObject result = null;
		try {
			Runtime locRuntime = Runtime.getRuntime();
			long freeMem = locRuntime.freeMemory(); // free memory in bytes
			long totalMem = locRuntime.totalMemory(); // total memory in bytes

			// For example 64 MiB total with 20 MiB free gives 44 MiB, passed as a number of bytes.
			result = FREObject.newObject("com.soldelin.extensions.deviceinfo.MemoryInfo", 
					new FREObject[] {
							FREObject.newObject((totalMem-freeMem)),
					});			
			
		} catch (Exception ex) {								
			ex.printStackTrace();
			Log.e("DeviceInfo: ", ex.getMessage());
		} 
		
		return result;
	}

}
