/*
 * Holds Eclair-level input and Bluetooth queries that DeviceCompat calls only on Eclair or later.
 * These cover a touch-point count from package features, the names of bonded Bluetooth devices,
 * whether the adapter exists or is on, and a navigation check from the configuration.
 */
package com.ixravio.free.gba.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@TargetApi(VERSION_CODES.ECLAIR)
final class BluetoothInputCompat {
	@SuppressLint("InlinedApi")
	public static int getTouchPoints(Context context)
	{
		// Returns 2 for distinct multitouch, 1 for plain multitouch and 0 for neither; below
		// Eclair MR1 it returns 1 without asking the package manager.
		if (VERSION.SDK_INT >= VERSION_CODES.ECLAIR_MR1)
		{
			PackageManager packageManager = context.getPackageManager();
			// The distinct-multitouch feature is only checked on Froyo or later, which is why
			// InlinedApi is suppressed on this method.
			if ((VERSION.SDK_INT >= VERSION_CODES.FROYO) &&
					packageManager.hasSystemFeature(
							PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
			{
				return 2;
			}
			else if (packageManager.hasSystemFeature(
					PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			{
				return 1;
			}
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Appends to the caller's list rather than replacing it, and skips bonded devices that report
	 * a null name.
	 */
	public static void addBluetoothDeviceNames(List<String> deviceNames)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try
		{
			if((adapter != null))
			{
				Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
				if(bondedDevices != null) {
					Iterator iterator = bondedDevices.iterator();
					while(iterator.hasNext()) {
						BluetoothDevice device = (BluetoothDevice)iterator.next();
						String deviceName = device.getName();
						if(deviceName != null) {
							deviceNames.add(deviceName);
						}
					}
				}
			}
		}
		catch (SecurityException e)
		{
			// Ignored
		}
	}

	public static boolean hasBluetooth()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null;
	}

	public static boolean isNavigationHidden(Configuration config)
	{
		// True when the configuration reports navigation as NOT hidden;
		// DeviceCompat.hasHardwareKeyboard uses this as a second way to report a keyboard.
		return config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
	}
	
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device with no adapter counts as disabled.
		return (adapter != null) ? adapter.isEnabled() : false;
	}
}
