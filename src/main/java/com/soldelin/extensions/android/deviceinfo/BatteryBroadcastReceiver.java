/*
 * Turns each battery broadcast into a level fraction and a temperature, stores them in one
 * BatteryStatus object that every later broadcast overwrites, then calls the bound
 * DeviceInfoContext, which raises an event only while a standing registration exists.
 */
package com.soldelin.extensions.android.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

	private BatteryStatus batteryStatus = new BatteryStatus();            
	DeviceInfoContext deviceInfoContext;
	
	public BatteryBroadcastReceiver(DeviceInfoContext deviceInfoContext){
		this.deviceInfoContext = deviceInfoContext;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {			
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale, so 45 of 100 gives 0.45; a missing scale extra makes the divisor -1.
        float batteryPct = level / (float) scale;
        
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        
        batteryStatus.level = batteryPct;
        batteryStatus.temperature = temperature;
        
        this.deviceInfoContext.onBatteryChanged();
        Log.e("BatteryBroadcastReceiver:", "batteryChanged");
	}

	public BatteryStatus getBatteryStatus(){
		return this.batteryStatus;
	}
}
