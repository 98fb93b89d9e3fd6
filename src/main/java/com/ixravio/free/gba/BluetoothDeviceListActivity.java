package com.ixravio.free.gba;

import android.app.Activity;

/**
 * Lists the paired Bluetooth devices and returns the chosen one's address.
 */
public class BluetoothDeviceListActivity extends Activity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
