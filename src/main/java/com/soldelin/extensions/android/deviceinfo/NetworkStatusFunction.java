/*
 * Builds a NetworkStatus object for the runtime from every network the connectivity service lists:
 * whether any is connected, the details of a connected one, and whether the active network is
 * metered. The lookup runs in its own try block, so a failure there is logged and leaves the array
 * null; the loop in the second block then throws, that is logged too, and null is returned.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.net.ConnectivityManagerCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class NetworkStatusFunction implements FREFunction {

	public FREObject call(FREContext context, FREObject[] args) {
		Log.i("DeviceInfo", "call NetworkStatusFunction");
		FREObject result = null;
		NetworkInfo[] networkInfos = null;
        boolean isMetered = false; // whether the active network is metered (download limits may apply)
		try {					
			ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfos = connectivityManager.getAllNetworkInfo();
            isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
		} catch (Exception e) {
			Log.e("DeviceInfo", e.toString());
		} 
				
		try {
			boolean isAtLeastOneConnected = false;
			FREObject connectedInfoObj = null;
			
			// With several connected networks the last one in the array supplies connectedInfoObj;
			// with none it stays null and null is passed as that constructor argument.
			for(NetworkInfo networkInfo : networkInfos) {
				if((isAtLeastOneConnected) || (networkInfo.isConnected())) { 
					isAtLeastOneConnected = true; 
				}
				
				// Order type name, state, available, connected, failover, reason must match the
				// runtime NetworkInfo constructor.
				FREObject[] infoArr = new FREObject[]{						
					FREObject.newObject(networkInfo.getTypeName()),
					FREObject.newObject(networkInfo.getState().name()),
					FREObject.newObject(networkInfo.isAvailable()),						
					FREObject.newObject(networkInfo.isConnected()),
					FREObject.newObject(networkInfo.isFailover()),
					FREObject.newObject(networkInfo.getReason())
				};			
				
				if(networkInfo.isConnected()) {
					connectedInfoObj = FREObject.newObject("com.soldelin.extensions.deviceinfo.NetworkInfo", infoArr);
				}				
			}

			result = FREObject.newObject("com.soldelin.extensions.deviceinfo.NetworkStatus", 
				new FREObject[] {
					FREObject.newObject(isAtLeastOneConnected),							
					connectedInfoObj,
                    FREObject.newObject(isMetered)
			});			
		} catch (Exception e) {										
			Log.e("DeviceInfo", e.toString());					
		}
		
		if(result == null){
			Log.e("DeviceInfo", "could not load network status");
		} else {
			Log.i("DeviceInfo", "load network status");
		}
		
		return result;
	}

}
