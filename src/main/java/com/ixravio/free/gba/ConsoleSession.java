package com.ixravio.free.gba;

import com.ixravio.libs.gba.Console;

/**
 * The cheats of one ROM, shared by every console that runs it.
 */
public final class ConsoleSession
{
	private final String romName;
	private boolean loaded;

	public ConsoleSession(String romName)
	{
		this.romName = romName;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void load(Console console)
	{
		loaded = true;
	}

	public void clear()
	{
		loaded = false;
	}

	public void removeConsole(Console console)
	{
	}
}
