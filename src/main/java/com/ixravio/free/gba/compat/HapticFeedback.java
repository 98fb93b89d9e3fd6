/*
 * Single-method hook for a short tactile pulse; DeviceCompat.createHapticFeedback chooses the
 * implementation.
 */
package com.ixravio.free.gba.compat;

public interface HapticFeedback
{
	void performFeedback();
}
