package com.ixravio.free.gba;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage, DCGBA, and the sub-folders kept in it. Each folder is
 * created when it is asked for.
 */
public final class AppStorage
{
	private AppStorage()
	{
	}

	public static File getDirectory()
	{
		return makeDir(new File(Environment.getExternalStorageDirectory(), "DCGBA"));
	}

	public static File getKeyProfileDir()
	{
		return makeDir(new File(getDirectory(), "keys"));
	}

	public static File getLayoutDir()
	{
		return makeDir(new File(getDirectory(), "layouts"));
	}

	public static File getScreenshotDir()
	{
		return makeDir(new File(getDirectory(), "screenshots"));
	}

	private static File makeDir(File dir)
	{
		dir.mkdirs();
		return dir;
	}
}
