/*
 * Stand-in for the MOGA controller SDK's motion event (a device SDK, not rebuilt here): axis 0 is
 * the stick's x, axis 1 its y.
 */
package com.bda.controller;

public final class MotionEvent
{
	private final float[] axes;

	public MotionEvent(float x, float y)
	{
		axes = new float[] { x, y };
	}

	public float getAxisValue(int axis)
	{
		return axes[axis];
	}
}
