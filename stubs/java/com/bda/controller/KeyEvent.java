/*
 * Stand-in for the MOGA controller SDK's key event (a device SDK, not rebuilt here).
 */
package com.bda.controller;

public final class KeyEvent
{
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode)
	{
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction()
	{
		return action;
	}

	public int getKeyCode()
	{
		return keyCode;
	}
}
