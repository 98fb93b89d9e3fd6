/*
 * Process-wide registry of open emulator consoles, created lazily by getInstance, which loads the
 * native libraries and opens and closes consoles through them. openConsole adds a console to the
 * list that Console uses to pick save slots. closeConsole and closeAll release each console's
 * session before closing it natively.
 */
package com.ixravio.libs.gba;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Link
{
	private final ArrayList consoles = new ArrayList(4);
	private static Link instance;
	public Console current;

	static
	{
		// Loaded when Link is initialized, before any of its native methods can run.
		System.loadLibrary("gba");
		System.loadLibrary("dualchain");
	}

	public static Link getInstance()
	{
		if (instance == null)
			instance = new Link();
		return instance;
	}

	public native boolean loadBios(String str);

	public native String loadRom(String str, boolean flag);

	public Console openConsole(String hash)
	{
		// Passes -1 as keys; a zero handle means failure and yields null, which is not added to
		// the list.
		final Console console = createConsole(hash, -1);
		if (console != null)
			consoles.add(console);
		return console;
	}

	/**
	 * Unlike openConsole, this does not add the console to the list.
	 */
	public Console createConsole(String hash, int keys)
	{
		int ptr = nativeOpenConsole(hash, keys);
		if (ptr == 0)
			return null;
		else
			return new Console(ptr, this);
	}

	public List getConsoles()
	{
		return consoles;
	}

	public native void runFrame(boolean flag);

	public void closeConsole(Console console)
	{
		consoles.remove(console);
		console.release();
		nativeCloseConsole(console);
	}

	/**
	 * -1 when current is null or not in the list.
	 */
	public int indexOfCurrent()
	{
		return consoles.indexOf(current);
	}

	public void closeAll()
	{
		for (final Iterator i = consoles.iterator(); i.hasNext();)
		{
			final Console console = (Console) i.next();
			console.release();
			nativeCloseConsole(console);
		}

		consoles.clear();
	}

	public native void unloadRom(String str);

	private native void nativeCloseConsole(Console console);

	private native int nativeOpenConsole(String str, int i);

	public static native int patchRom(String str, String str1);

}
