package com.ixravio.free.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixravio.free.gba.AppStorage;

import java.io.File;

/**
 * Profile list for key mappings, kept in profiles.xml in the key profile directory beside each
 * profile's key map file. The chosen name is stored in "keyProfile", with "Default" as the fallback.
 */
public class KeyProfilesActivity extends ProfilesActivity
{
	public KeyProfilesActivity()
	{
		super(new File(AppStorage.getKeyProfileDir(), "profiles.xml"));
	}

	public static String getCurrentProfile(SharedPreferences prefs)
	{
		return prefs.getString("keyProfile", "Default");
	}

	@Override
	protected String ensureListView()
	{
		return getCurrentProfile(PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	protected void selectProfile(String profile)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("keyProfile", profile).commit();
		KeyMappingSettings.keyMapChanged = true;
	}

	@Override
	protected void releaseProfile(String profile)
	{
		KeyMappingSettings.getProfileFile(profile).delete();
	}

	@Override
	protected void editProfile(String profile)
	{
		startActivity(new Intent(this, KeyMappingSettings.class).putExtra("profile-name", profile));
	}
}
