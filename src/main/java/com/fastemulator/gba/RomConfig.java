package com.fastemulator.gba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Per-ROM options from rom_config.ini: a "[CODE]" section for each game code, holding key=value
 * lines. Lines starting with ';' or '#' are comments.
 */
public final class RomConfig
{
	private RomConfig()
	{
	}

	/**
	 * Returns the options of the section named gameCode, or null when the file has none. The
	 * stream is closed.
	 */
	public static Properties load(InputStream in, String gameCode) throws IOException
	{
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try
		{
			Properties prop = null;
			boolean inSection = false;
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == ';' || line.charAt(0) == '#')
					continue;
				if (line.charAt(0) == '[' && line.endsWith("]"))
				{
					inSection = line.substring(1, line.length() - 1).trim().equals(gameCode);
					if (inSection && prop == null)
						prop = new Properties();
					continue;
				}
				final int eq = line.indexOf('=');
				if (inSection && eq > 0)
					prop.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			return prop;
		} finally
		{
			reader.close();
		}
	}
}
