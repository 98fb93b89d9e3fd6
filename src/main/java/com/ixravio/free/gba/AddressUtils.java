package com.ixravio.free.gba;

import java.util.regex.Pattern;

/**
 * Checks the address typed for a link-play server: an IPv4 dotted quad or a host name.
 */
public final class AddressUtils
{
	private static final Pattern IPV4 = Pattern
			.compile("(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}");
	private static final Pattern HOST_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

	private AddressUtils()
	{
	}

	/**
	 * Empty, null or malformed addresses are false. A name made only of digits and dots must be a
	 * dotted quad.
	 */
	public static boolean isValidAddress(String address)
	{
		if (address == null || address.length() == 0 || address.length() > 253)
			return false;
		if (address.matches("[0-9.]+"))
			return IPV4.matcher(address).matches();
		final String[] labels = address.split("\\.", -1);
		for (int i = 0; i < labels.length; i++)
		{
			if (!HOST_LABEL.matcher(labels[i]).matches())
				return false;
		}
		return true;
	}
}
