package com.ixravio.free.gba;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixravio.libs.gba.Link;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: writes small ROM files with a GBA header and starts EmulatorActivity on them.
 */
public final class TestRoms
{
	private static final byte[] LOGO = { 0x24, (byte) 0xFF, (byte) 0xAE, 0x51, 0x69, (byte) 0x9A, (byte) 0xA2, 0x21, 0x3D,
			(byte) 0x84, (byte) 0x82 };

	private TestRoms()
	{
	}

	/**
	 * A 1 KiB ROM in external storage: the branch at 0x00, the logo at 0x04, gameCode at 0xAC
	 * and the name's bytes after the header, so that each name hashes differently.
	 */
	public static File write(String fileName, String gameCode) throws IOException
	{
		final byte[] rom = new byte[1024];
		rom[3] = (byte) 0xEA;
		System.arraycopy(LOGO, 0, rom, 4, LOGO.length);
		System.arraycopy(gameCode.getBytes("US-ASCII"), 0, rom, 0xAC, 4);
		final byte[] name = fileName.getBytes("UTF-8");
		System.arraycopy(name, 0, rom, 0xC0, Math.min(name.length, 0x100));
		final File file = new File(Environment.getExternalStorageDirectory(), fileName);
		file.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(rom);
		} finally
		{
			out.close();
		}
		return file;
	}

	/**
	 * EmulatorActivity started as a VIEW intent on the ROM would start it, through setup().
	 */
	public static ActivityController<EmulatorActivity> startEmulator(File rom)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
		return Robolectric.buildActivity(EmulatorActivity.class, intent).setup();
	}

	/**
	 * Closes every console the shared Link still holds, since it outlives each test.
	 */
	public static void closeAll()
	{
		final Link link = Link.getInstance();
		link.current = null;
		link.closeAll();
	}
}
