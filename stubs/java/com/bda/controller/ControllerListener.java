/*
 * Stand-in for the MOGA controller SDK's listener (a device SDK, not rebuilt here).
 */
package com.bda.controller;

public interface ControllerListener
{
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
