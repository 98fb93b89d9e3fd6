package com.ixravio.free.gba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain started service that runs while EmulatorActivity emulates, so the process keeps
 * service priority when the activity is in the background.
 */
public class EmulatorService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_NOT_STICKY;
	}
}
