/*
 * Holds the Honeycomb-level calls, hiding the action bar and asking whether vibrator hardware
 * exists, so that DeviceCompat reaches them only after its own version check.
 */
package com.ixravio.free.gba.compat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build.VERSION_CODES;
import android.os.Vibrator;
import android.view.Window;

@TargetApi(VERSION_CODES.HONEYCOMB)
class ActionBarCompat {
	public static void hideActionBar(Activity activity) {
		// The feature is requested first so that getActionBar can return a bar to hide, and like
		// any window feature it must come before the content view is set.
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = activity.getActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}
	}

	public static boolean hasVibrator(Vibrator vibrator)
	{
		return vibrator.hasVibrator();
	}
}
