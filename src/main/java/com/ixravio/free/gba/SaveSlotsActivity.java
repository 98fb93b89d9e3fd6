package com.ixravio.free.gba;

import android.app.Activity;

import java.io.File;

/**
 * The save-state slots of one ROM.
 */
public class SaveSlotsActivity extends Activity
{
	public static File getStateFile(String romName, int slot)
	{
		return new File(AppStorage.getDirectory(), romName + ".ss" + slot);
	}

	public static boolean hasSaveStates(String romName)
	{
		return false;
	}
}
