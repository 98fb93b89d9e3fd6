package com.ixravio.free.gba.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixravio.free.gba.R;

/**
 * The emulator's preference screen, res/xml/settings.xml. Its entries for control layouts and key
 * profiles open LayoutsActivity and KeyProfilesActivity. The values of its lists are turned into
 * numbers by the parse helpers, which give the list's default for null or an unknown value.
 */
public class EmulatorSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * One of the soundFrequency entry values in Hz; 22050 otherwise.
	 */
	public static int parseSoundFrequency(String value)
	{
		if ("11025".equals(value)) return 11025;
		if ("44100".equals(value)) return 44100;
		return 22050;
	}

	/**
	 * The fastForwardSpeed value as a multiple of normal speed; 2 when it is not a number above 1.
	 */
	public static float parseFastForwardSpeed(String value)
	{
		try
		{
			float speed = Float.parseFloat(value);
			if (speed > 1.0f) return speed;
		} catch (Exception e)
		{
			// null or not a number: the default below.
		}
		return 2.0f;
	}

	/**
	 * The screenOrientation value as an ActivityInfo orientation; "sensor" and any other value
	 * follow the sensor.
	 */
	public static int parseOrientation(String value)
	{
		if ("portrait".equals(value)) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if ("landscape".equals(value)) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if ("reverse_landscape".equals(value)) return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	/**
	 * With a hardware keyboard open the keys play the game, so the default layout shows only the
	 * video.
	 */
	public static boolean hideControlsWithKeyboard()
	{
		return true;
	}
}
