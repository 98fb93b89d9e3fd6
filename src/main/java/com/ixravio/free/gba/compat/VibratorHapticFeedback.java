/*
 * Gives the pre-Eclair haptic feedback by pulsing the device vibrator directly.
 */
package com.ixravio.free.gba.compat;

import android.content.Context;
import android.os.Vibrator;

class VibratorHapticFeedback implements HapticFeedback
{
	private final Vibrator vibrator;

	public VibratorHapticFeedback(Context context)
	{
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	public void performFeedback()
	{
		// The argument is the vibration length in milliseconds.
		vibrator.vibrate(33);
	}

}
