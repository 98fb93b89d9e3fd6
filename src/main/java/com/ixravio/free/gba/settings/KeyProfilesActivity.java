package com.ixravio.free.gba.settings;

import android.content.SharedPreferences;

/**
 * The key-profile list.
 */
public class KeyProfilesActivity extends android.app.Activity
{
	public static String getCurrentProfile(SharedPreferences prefs)
	{
		return prefs.getString("keyProfile", "Default");
	}
}
