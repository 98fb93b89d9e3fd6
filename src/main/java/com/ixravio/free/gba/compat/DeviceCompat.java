/*
 * Gives the rest of the app one entry point for platform features whose API differs across Android
 * versions. Each method reads SDK_INT and either delegates to a class built for that level
 * (ActionBarCompat, BluetoothInputCompat, LollipopAudioCompat, SystemUiCompat, NfcSupportImpl, the
 * haptic classes) or falls back to an older call, a no-op or a fixed answer. No state is kept
 * between calls.
 */
package com.ixravio.free.gba.compat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public final class DeviceCompat {
	public static int getTouchPoints(Context context)
	{
		// Below Eclair this returns 0, whereas BluetoothInputCompat returns 1 for Eclair itself,
		// so an Eclair device with no package check reports single touch.
		return (VERSION.SDK_INT >= VERSION_CODES.ECLAIR) ?
				BluetoothInputCompat.getTouchPoints(context) : 0;
	}
	
	/**
	 * Always returns a fresh list, which stays empty before Eclair, with no adapter, or when the
	 * permission check fails.
	 */
	public static ArrayList getBluetoothDeviceNames()
	{
		ArrayList<String> deviceNames = new ArrayList<String>();
		if(VERSION.SDK_INT >= VERSION_CODES.ECLAIR)
		{
			BluetoothInputCompat.addBluetoothDeviceNames(deviceNames);
		}
		return deviceNames;
	}

	public static void hideTitleBar(Activity activity) {
		// Both branches request window features, so this must run before setContentView.
		if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB)
		{
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else
		{
			ActionBarCompat.hideActionBar(activity);
		}
	}
	
	
	public static void setVolume(AudioTrack audioTrack, float volume) {
		if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
		{
			LollipopAudioCompat.setVolume(audioTrack, volume);
		}
		else
		{
			// Before Lollipop the same gain is set on the left and right channels.
			audioTrack.setStereoVolume(volume, volume);
		}
		
	}
	
	/**
	 * Below Ice Cream Sandwich this and setLowProfile do nothing.
	 */
	public static void clearLowProfile(View view)
	{
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			SystemUiCompat.clearLowProfile(view);
		}
	}

	public static void setLowProfile(View view, boolean fullScreen)
	{
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			SystemUiCompat.setLowProfile(view, fullScreen);
		}
	}

	public static boolean hasHardwareKeyboard(Configuration config)
	{
		// True if a hard keyboard is exposed, or on Eclair and later if navigation is not hidden.
		return (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
				|| ((VERSION.SDK_INT >= VERSION_CODES.ECLAIR) && BluetoothInputCompat.isNavigationHidden(config));
	}
	
	public static boolean hasVibrator(Vibrator vibrator)
	{
		// Before Honeycomb there is no hasVibrator call, so a vibrator is assumed.
		return (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) ? true :
				ActionBarCompat.hasVibrator(vibrator);
	}
	
	public static HapticFeedback createHapticFeedback(View view)
	{
		return (VERSION.SDK_INT >= VERSION_CODES.ECLAIR) ? new ViewHapticFeedback(view) :
			new VibratorHapticFeedback(view.getContext());
	}
	
	public static boolean hasBluetooth()
	{
		return (VERSION.SDK_INT >= VERSION_CODES.ECLAIR) ? BluetoothInputCompat.hasBluetooth() : false;
	}
	
	public static boolean hasPermanentMenuKey(Context context)
	{
		// On ICS and later ViewConfiguration decides; before that Honeycomb gives false and
		// anything older gives true, so a Gingerbread device reports a menu key.
		return (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) ?
				SystemUiCompat.hasPermanentMenuKey2(context) : (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB);
	}
	
	public static NfcSupport createNfcSupport(Context context)
	{
		// Null below Jelly Bean and also when the device has no NFC adapter, so callers must check
		// for null.
		return (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) ?
			NfcSupportImpl.create(context) : null;
	}
	
	public static boolean isBluetoothEnabled() {
		return (VERSION.SDK_INT >= VERSION_CODES.ECLAIR) ? BluetoothInputCompat.isBluetoothEnabled() : false;
	}
}
