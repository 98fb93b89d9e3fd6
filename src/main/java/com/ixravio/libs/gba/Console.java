/*
 * Wraps one native emulator console for a single ROM file, constructed through Link, which keeps
 * the list of open consoles. open derives the ROM name from the file name and starts a
 * ConsoleSession. It then loads a battery save from a slot that no other console on the same file
 * is using. duplicate starts a second console on the same ROM and session, with its own slot. Most
 * emulation work is done by the native methods, and loadConfig and the option setters pass
 * settings to setOption.
 */
package com.ixravio.libs.gba;

import android.content.res.AssetManager;
import android.util.Log;

import com.ixravio.free.gba.AppStorage;
import com.ixravio.free.gba.ConsoleSession;
import com.fastemulator.gba.RomConfig;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

public final class Console
{
	private File romFile;
	private String romName;
	/**
	 * Non-zero handle returned by Link's nativeOpenConsole.
	 */
	private int nativeConsole;
	private final Link link;
	/**
	 * Battery-save slot claimed by this console, 0 to 3, or 4 when findFreeSlot finds all four
	 * taken by others.
	 */
	private int slotIndex;
	/**
	 * Addon names from the ROM's config entry, filled by loadConfig.
	 */
	public final HashSet addons = new HashSet();
	private ConsoleSession session;

	private static native void nativeInitIds();

	static
	{
		nativeInitIds();
	}

	Console(final int console, final Link link)
	{
		this.nativeConsole = console;
		this.link = link;
	}

	private void loadBatterySave()
	{
		// Slot 0 uses "<name>.sav" and slot n appends n + 1, so slot 1 gives "game.sav2"; the file
		// sits next to the ROM.
		String name = (new StringBuilder(String.valueOf(romName))).append(".sav").toString();
		slotIndex = findFreeSlot();
		if (slotIndex > 0)
			name = (new StringBuilder(String.valueOf(name))).append(slotIndex + 1).toString();
		loadBattery((new File(romFile.getParentFile(), name)).getAbsolutePath(), AppStorage.getDirectory().getAbsolutePath());
	}

	/**
	 * Builds a bitmask of slots held by other consoles on the same ROM, matched by identity or
	 * equal path, then stores and returns the lowest clear bit. Example: others on slots 0 and 2
	 * give 0b101, so slot 1 is chosen.
	 */
	private int findFreeSlot()
	{
		// Collect the save slots already taken by other consoles running the same ROM.
		int slots = 0;
		for (int i = 0; i < link.getConsoles().size(); ++i)
		{
			final Console console = (Console) link.getConsoles().get(i);
			if (console == this)
				continue;
			if (console.romFile != romFile)
			{
				 if (console.romFile.compareTo(romFile) != 0)
					continue;
			}
			slots |= (1 << console.slotIndex);
		}
		 for (slotIndex = 0; slotIndex < 4; ++slotIndex)
		 {
		 	if ((slots >> slotIndex & 1) == 0)
			break;
		 }
		return slotIndex;
	}

	void release()
	{
		if (session != null)
			session.removeConsole(this);
	}

	public native void clearCheats();

	public native int addCheat(String str, String str1, boolean flag);

	/**
	 * Looks up this ROM's code in the bundled rom_config.ini. The addon key is split on '+' into
	 * addons and removed so it is not passed to setOption; every remaining key goes to setOption.
	 * If the asset can't be opened, nothing is applied.
	 */
	public void loadConfig(AssetManager am)
	{
		Properties prop = null;
		try
		{
			prop = RomConfig.load(am.open("rom_config.ini"), new String(getRomCode()));
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		if (prop != null)
		{
			String addon = (String) prop.remove("addon");
			if (addon != null)
			{
				String addons[] = addon.split("\\+");
				for (int i = 0, c = addons.length; i < c; i++)
				{
					addon = addons[i];
					this.addons.add(addon);
				}
			}
			for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				String value = prop.getProperty(key);
				setOption(key, value);
			}
		}
	}

	/**
	 * Must run before getRomFile, getRomName, toString or duplicate, which read the fields set
	 * here. Only the last extension is cut, so "a.b.gba" becomes "a.b".
	 */
	public void open(final File rom)
	{
		romFile = rom;
		romName = romFile.getName();
		int dotIndex = romName.lastIndexOf('.');
		if (dotIndex >= 0)
			romName = romName.substring(0, dotIndex);
			
			Log.w("GbaConsole", "Console - this.d = " + this.romName);
		session = new ConsoleSession(romName);
		loadBatterySave();
	}

	public native void saveBattery();

	public native int saveState(String str);

	public native byte[] saveStateToMemory();

	public native int loadState(String str);

	public native int loadStateFromMemory(byte[] abyte0);

	public native void enableCheat(int i, boolean flag);

	public native byte[] getRomCode();

	public native String getRomHash();

	public native void reset(boolean flag);

	public native void setKeys(int i);

	/**
	 * Every option reaches native code as a string.
	 */
	public void setIntOption(String optionName, int optionValue)
	{
		setOption(optionName, Integer.toString(optionValue));
	}

	public void setBoolOption(String optionName, boolean optionValue)
	{
		setOption(optionName, optionValue ? "true" : "false");
	}

	/**
	 * The new console is registered with link before loadBatterySave, so findFreeSlot sees this
	 * console's slot and picks another; both consoles share one session.
	 */
	public Console duplicate()
	{
		Console console = link.openConsole(getRomHash());
		console.romFile = romFile;
		console.romName = romName;
		console.session = session;
		console.loadBatterySave();
		return console;
	}

	public native void enableSound(boolean flag);

	public native int getAudioSamples(short word0[], int i);

	public File getRomFile()
	{
		return romFile;
	}

	public String getRomName()
	{
		return romName;
	}

	public native void setScreenBuffer(Buffer buffer);

	public native void setTiltValue(int i, int j);

	public native void setGyroValue(int i);

	public native void setSolarValue(int i);

	public native void enableRumble(boolean flag);

	public native boolean getRumblePattern(long al[]);

	public ConsoleSession getSession()
	{
		return session;
	}

	public native void loadBattery(String str, String str1);

	public native void setOption(String str, String str1);

	@Override
	public String toString()
	{
		return romFile.getName();
	}
}
