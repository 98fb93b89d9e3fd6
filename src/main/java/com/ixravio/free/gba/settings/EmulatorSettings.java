package com.ixravio.free.gba.settings;

import android.preference.PreferenceActivity;

/**
 * The emulator's preference screen.
 */
public class EmulatorSettings extends PreferenceActivity
{
	public static int parseSoundFrequency(String value)
	{
		return 22050;
	}

	public static float parseFastForwardSpeed(String value)
	{
		return 2.0f;
	}

	public static int parseOrientation(String value)
	{
		return -1;
	}

	public static boolean hideControlsWithKeyboard()
	{
		return false;
	}
}
