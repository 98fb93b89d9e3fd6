/*
 * Version-neutral contract for NFC Beam pushes: a builder gathers URI and application records into
 * an NDEF message, and a push callback hands over a builder when a push starts and is told when it
 * completes.
 */
package com.ixravio.free.gba.compat;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcelable;

public interface NfcSupport {
	public interface NdefMessageBuilder
	{
		/**
		 * Reads a URI back from a message the builder was created from.
		 */
		public Uri getUri(int index);
		public void addUri(Uri uri);
		public void addApplicationRecord(String packageName);
	}
	
	public interface NdefPushCallback
	{
		/**
		 * Must return a builder from createMessageBuilder, or null to push nothing.
		 */
		public NdefMessageBuilder createMessage();
		public void onPushComplete();
	}
	
	NdefMessageBuilder createMessageBuilder();
	/**
	 * Wraps an already-received message, typically a Parcelable taken from an intent, so its URIs
	 * can be read.
	 */
	NdefMessageBuilder createMessageBuilder(Parcelable message);
	
	void enablePush(NdefPushCallback callback, Activity activity);
}
