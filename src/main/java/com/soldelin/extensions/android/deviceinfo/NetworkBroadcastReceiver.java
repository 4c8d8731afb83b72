/*
 * Forwards each connectivity broadcast as a NETWORK_CHANGE status event to whichever
 * DeviceInfoContext it is bound to at that moment; the intent itself is not read.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkBroadcastReceiver";

	/**
	 * Package-visible so DeviceInfoContext can rebind a still-registered receiver to a newer
	 * context.
	 */
	DeviceInfoContext deviceInfoContext;
	
	public NetworkBroadcastReceiver(DeviceInfoContext deviceInfoContext){
		this.deviceInfoContext = deviceInfoContext;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Received network change");

        this.deviceInfoContext.dispatchStatusEventAsync(
                "NETWORK_CHANGE", "change"
        );
	}
}
