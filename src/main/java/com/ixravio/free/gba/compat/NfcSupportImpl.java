/*
 * Implements NfcSupport on Jelly Bean with the platform NfcAdapter. create returns null when no
 * adapter exists, so an instance always holds one. Builders either collect records for a new
 * message or wrap an existing one, and enablePush registers one handler for both NFC callbacks on
 * an activity. When the system asks for a message, the handler asks the app callback for a builder
 * and builds it.
 */
package com.ixravio.free.gba.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.CreateNdefMessageCallback;
import android.nfc.NfcAdapter.OnNdefPushCompleteCallback;
import android.nfc.NfcEvent;
import android.os.Parcelable;

import java.util.ArrayList;

@TargetApi(16)
final class NfcSupportImpl implements NfcSupport {
	private final NfcAdapter nfcAdapter;

	private static class NdefMessageBuilderImpl implements NdefMessageBuilder
	{
		/**
		 * Set when wrapping a received message or once build runs; after that build always returns
		 * this same message.
		 */
		private NdefMessage message;

		/**
		 * Created on the first add call; records added after build has cached a message are not
		 * included.
		 */
		private ArrayList records;
		
		public NdefMessageBuilderImpl()
		{
			this(null);
		}
		
		public NdefMessageBuilderImpl(NdefMessage message)
		{
			this.message = message;
		}

		private ArrayList getRecordList()
		{
			if(records == null)
			{
				records = new ArrayList();
			}
			
			return records;
		}
		
		@Override
		public Uri getUri(int index)
		{
			// Only works on a builder that holds a message, and the index must lie within its
			// records.
			return message.getRecords()[index].toUri();
		}
		
		public NdefMessage build()
		{			
			if(message == null)
			{				
				// The array is sized to the list, so toArray fills it and returns it, giving one
				// record per add call in call order.
				NdefRecord[] recordArray = new NdefRecord[records.size()];				
				message = new NdefMessage((NdefRecord[])
						records.toArray(recordArray));
			}
			
			return message;
		}

		@Override
		public void addUri(Uri uri) {		
			getRecordList().add(NdefRecord.createUri(uri));
		}

		@Override
		public void addApplicationRecord(String packageName) {
			getRecordList().add(NdefRecord.createApplicationRecord(packageName));			
		}		
	}
	
	/**
	 * One object serves both the message-creation and push-complete callbacks, so each push
	 * reaches the same app callback.
	 */
	private static class NdefPushHandler implements CreateNdefMessageCallback, OnNdefPushCompleteCallback
	{
		private final NdefPushCallback callback;

		public NdefPushHandler(NdefPushCallback callback)
		{
			this.callback = callback;
		}

		@Override
		public NdefMessage createNdefMessage(NfcEvent event)
		{
			NdefMessageBuilder message = callback.createMessage();
			// The cast assumes the builder came from createMessageBuilder; a null builder sends no
			// message.
			return (message == null) ? null :
				((NdefMessageBuilderImpl)message).build();
		}

		@Override
		public void onNdefPushComplete(NfcEvent event)
		{		
			callback.onPushComplete();
		}
	}
	
	private NfcSupportImpl(NfcAdapter nfcAdapter)
	{
		this.nfcAdapter = nfcAdapter;
	}
	
	public static NfcSupport create(Context context)
	{
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		return (nfcAdapter == null) ? null : new NfcSupportImpl(nfcAdapter);
	}
	
	@Override
	public NdefMessageBuilder createMessageBuilder()
	{
		return new NdefMessageBuilderImpl();
	}

	@Override
	public void enablePush(NdefPushCallback callback, Activity context) {
		NdefPushHandler handler = new NdefPushHandler(callback);
		// Both registrations are bound to the given activity, so pushes only happen while it is in
		// the foreground.
		nfcAdapter.setNdefPushMessageCallback(handler, context);
		nfcAdapter.setOnNdefPushCompleteCallback(handler, context);
	}

	@Override
	public NdefMessageBuilder createMessageBuilder(Parcelable message)
	{
		return new NdefMessageBuilderImpl(((NdefMessage)message));
	}


}
