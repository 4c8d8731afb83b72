/*
 * Mutable holder for a battery level fraction and temperature; -1 marks a value not yet read.
 */
package com.soldelin.extensions.android.deviceinfo;

public class BatteryStatus {
	public float level 			= -1;
	public int temperature		= -1;
}
