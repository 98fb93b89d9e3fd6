/*
 * Stand-in for the MOGA controller SDK's Controller (a device SDK, not rebuilt here). No
 * controller is attached: every key reads as released (KeyEvent.ACTION_UP) and no event arrives.
 * MogaConnector reads the private fields mIsBound and mServiceConnection by name.
 */
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

public final class Controller
{
	private boolean mIsBound;
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};
	private ControllerListener listener;

	private Controller()
	{
	}

	public static Controller getInstance(Context context)
	{
		return new Controller();
	}

	public boolean init()
	{
		mIsBound = true;
		return mIsBound;
	}

	public void setListener(ControllerListener listener, Handler handler)
	{
		this.listener = listener;
	}

	public int getKeyCode(int keyCode)
	{
		return KeyEvent.ACTION_UP;
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void exit()
	{
		listener = null;
		mIsBound = false;
	}
}
