/*
 * Isolates AudioTrack.setVolume, an API 21 call giving one gain to all channels, for DeviceCompat
 * to use on Lollipop and later.
 */
package com.ixravio.free.gba.compat;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.os.Build.VERSION_CODES;

@TargetApi(VERSION_CODES.LOLLIPOP)
class LollipopAudioCompat {

	public static void setVolume(AudioTrack audioTrack, float volume)
	{
		audioTrack.setVolume(volume);
	}
}
