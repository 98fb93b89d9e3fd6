/*
 * Gives Eclair-and-later haptic feedback through the View, reusing the virtual key feedback
 * pattern.
 */
package com.ixravio.free.gba.compat;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.view.HapticFeedbackConstants;
import android.view.View;

@TargetApi(VERSION_CODES.ECLAIR)
class ViewHapticFeedback implements HapticFeedback
{
	private final View view;

	ViewHapticFeedback(View view)
	{
		this.view = view;
	}

	@Override
	public void performFeedback()
	{	
		// The two flags make the pulse fire even when the view or the system has haptic feedback
		// turned off.
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
				HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

}
