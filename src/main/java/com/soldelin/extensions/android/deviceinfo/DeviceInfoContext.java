package com.soldelin.extensions.android.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoContext extends FREContext {
	/**
	 * These are static, so registration state is shared by every context. Each new context
	 * replaces both receivers with ones bound to itself; a registered receiver is kept, so that
	 * unregister still finds it, and is bound to the new context instead.
	 */
	private static NetworkBroadcastReceiver networkBroadcastReceiver;
	private static BatteryBroadcastReceiver batteryBroadcastReceiver;
	private static IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	private static IntentFilter batteryStateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	private static boolean registeredOnNetworkChange = false;
	private static boolean registeredOnBatteryChange = false;
	
	public DeviceInfoContext(String theID) {
		if (registeredOnNetworkChange) {
			networkBroadcastReceiver.deviceInfoContext = this;
		} else {
			networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
		}
		if (registeredOnBatteryChange) {
			batteryBroadcastReceiver.deviceInfoContext = this;
		} else {
			batteryBroadcastReceiver = new BatteryBroadcastReceiver(this);
		}
	}
	
	/**
	 * Keys are the names the ActionScript side calls.
	 */
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("getNetworkStatus", new NetworkStatusFunction());
		functions.put("getDisplayMetrics", new DisplayMetricsFunction());
		functions.put("getHardwareInfo", new HardwareInfoFunction());
		functions.put("getMemoryInfo", new getMemoryInfoFunction());
		functions.put("registerNetworkChange", new NetworkChangeRegisterFunction());		
		functions.put("unregisterNetworkChange", new NetworkChangeUnregisterFunction());
		functions.put("registerBatteryChange", new BatteryChangeRegisterFunction());
		functions.put("unregisterBatteryChange", new BatteryChangeUnregisterFunction());
		functions.put("getBatteryStatus", new BatteryStatusFunction());
		functions.put("getDefaultUserAgent", new DefaultUserAgentFunction());
		return functions;
	}

	/**
	 * Ends the registrations whose receivers are bound to this context, so that they no longer
	 * send it events.
	 */
	public void dispose() {
		if (networkBroadcastReceiver.deviceInfoContext == this) {
			unregisterFromNetworkChange(getActivity().getApplicationContext());
		}
		if (batteryBroadcastReceiver.deviceInfoContext == this) {
			unregisterFromBatteryChange(getActivity().getApplicationContext());
		}
    }

	public static void registerOnNetworkChange(Context context){
		// The flag stops repeated register calls from adding the receiver twice. Unregister
		// likewise does nothing when not registered.
		if(!registeredOnNetworkChange){
			context.registerReceiver(networkBroadcastReceiver, networkStateFilter);
			registeredOnNetworkChange = true;
		}
	}

	public static void unregisterFromNetworkChange(Context context){
		if(registeredOnNetworkChange){
			context.unregisterReceiver(networkBroadcastReceiver);
			registeredOnNetworkChange = false;
		}
	}

	/**
	 * Without a standing registration, a one-off register and unregister picks up the sticky
	 * battery broadcast: registerReceiver returns it, and it is handed to the receiver at once, as
	 * a device delivers it to the receiver only after the unregister. The returned object holds
	 * whatever onReceive last stored, or -1 values.
	 */
	public static BatteryStatus getBatteryState(Context context){
		if(!registeredOnBatteryChange){
			Intent batteryIntent = context.registerReceiver(batteryBroadcastReceiver, batteryStateFilter);
			context.unregisterReceiver(batteryBroadcastReceiver);
			if (batteryIntent != null) {
				batteryBroadcastReceiver.onReceive(context, batteryIntent);
			}
		}
		return batteryBroadcastReceiver.getBatteryStatus();
	}

	public static void registerOnBatteryChange(Context context){
		if(!registeredOnBatteryChange){
			context.registerReceiver(batteryBroadcastReceiver, batteryStateFilter);
			registeredOnBatteryChange = true;
		}
	}

	public static void unregisterFromBatteryChange(Context context){
		if(registeredOnBatteryChange){
			context.unregisterReceiver(batteryBroadcastReceiver);
			registeredOnBatteryChange = false;
		}
	}

	/**
	 * Only a standing registration raises BATTERY_CHANGE, so the one-off read in getBatteryState
	 * fires no event.
	 */
	public void onBatteryChanged(){
		if(registeredOnBatteryChange){
			this.dispatchStatusEventAsync("BATTERY_CHANGE", "change");
		}
	}
}
