/*
 * Holds the Ice Cream Sandwich-level system UI calls: clearing hide-navigation, choosing between a
 * dimmed low-profile bar and KitKat immersive full screen, and reading whether a permanent menu
 * key exists.
 */
package com.ixravio.free.gba.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.View;
import android.view.ViewConfiguration;

@TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
class SystemUiCompat {
	public static void clearLowProfile(View view)
	{
		int uiOptions = view.getSystemUiVisibility();
		
		// Clear the hide-navigation flag if set
		if ((uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
		{
			uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			view.setSystemUiVisibility(uiOptions);
		}
	}
	
	
	@SuppressLint("InlinedApi")
	public static void setLowProfile(View view, boolean hideSystemUi)
	{
		// Low profile only dims the bars; it is used when full screen is not wanted and below API
		// 19, where the immersive flags do not exist.
		if (!hideSystemUi || VERSION.SDK_INT < 19)
		{			
			// Replaces all flags, so an earlier hide-navigation flag is dropped too.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else
		{
			// Immersive sticky full screen
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_FULLSCREEN 
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					);
		}
	}
	
	public static boolean hasPermanentMenuKey2(Context context)
	{
		ViewConfiguration config = ViewConfiguration.get(context);
		return config.hasPermanentMenuKey();
	}
}
