package com.ixravio.free.gba;

import com.ixravio.libs.gba.Console;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cheats of one ROM, shared by every console that runs it. The list is kept in
 * "<romName>.cht" in the app's folder; while the session is loaded, every change reaches its
 * consoles. A console's cheat indexes follow the list's order.
 */
public final class ConsoleSession
{
	public static final class Cheat
	{
		public final String name;
		public final String code;
		public boolean enabled;

		Cheat(String name, String code, boolean enabled)
		{
			this.name = name;
			this.code = code;
			this.enabled = enabled;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private final String romName;
	private final ArrayList<Console> consoles = new ArrayList<Console>();
	private ArrayList<Cheat> cheats;
	private boolean loaded;

	public ConsoleSession(String romName)
	{
		this.romName = romName;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Applies the saved cheats to the console, which then follows every change.
	 */
	public void load(Console console)
	{
		consoles.add(console);
		applyCheats(console);
		loaded = true;
	}

	/**
	 * Clears the cheats from every console; load applies them again.
	 */
	public void clear()
	{
		for (Console console : consoles)
			console.clearCheats();
		consoles.clear();
		loaded = false;
	}

	public void removeConsole(Console console)
	{
		consoles.remove(console);
	}

	/**
	 * The list, read from the file on first use.
	 */
	public List<Cheat> getCheats()
	{
		if (cheats == null)
			cheats = readCheats();
		return cheats;
	}

	/**
	 * The console parses the code: false, and nothing added, when it can't. A console that is not
	 * in the session only checks the code.
	 */
	public boolean addCheat(Console console, String name, String code)
	{
		if (console.addCheat(name, code, true) < 0)
			return false;
		if (!consoles.contains(console))
			console.clearCheats();
		for (Console other : consoles)
		{
			if (other != console)
				other.addCheat(name, code, true);
		}
		getCheats().add(new Cheat(name, code, true));
		return true;
	}

	public void enableCheat(int index, boolean enabled)
	{
		getCheats().get(index).enabled = enabled;
		for (Console console : consoles)
			console.enableCheat(index, enabled);
	}

	/**
	 * The later cheats move down one index, so each console gets the whole list again.
	 */
	public void removeCheat(int index)
	{
		getCheats().remove(index);
		for (Console console : consoles)
		{
			console.clearCheats();
			applyCheats(console);
		}
	}

	public void save()
	{
		try
		{
			DataOutputStream out = new DataOutputStream(new FileOutputStream(getCheatFile()));
			try
			{
				out.writeInt(getCheats().size());
				for (Cheat cheat : getCheats())
				{
					out.writeUTF(cheat.name);
					out.writeUTF(cheat.code);
					out.writeBoolean(cheat.enabled);
				}
			} finally
			{
				out.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void applyCheats(Console console)
	{
		for (Cheat cheat : getCheats())
			console.addCheat(cheat.name, cheat.code, cheat.enabled);
	}

	private File getCheatFile()
	{
		return new File(AppStorage.getDirectory(), romName + ".cht");
	}

	/**
	 * No file, or one that can't be read, gives an empty list.
	 */
	private ArrayList<Cheat> readCheats()
	{
		ArrayList<Cheat> list = new ArrayList<Cheat>();
		File file = getCheatFile();
		if (!file.exists())
			return list;
		try
		{
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try
			{
				for (int count = in.readInt(); count > 0; count--)
					list.add(new Cheat(in.readUTF(), in.readUTF(), in.readBoolean()));
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			list.clear();
		}
		return list;
	}
}
