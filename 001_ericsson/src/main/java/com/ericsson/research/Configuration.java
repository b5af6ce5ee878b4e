/*
 * Static key/value settings of the SIP stack (RRDefaultTrans, HANDLE_TCP_RETRANS,
 * SIP_KEEPALIVE_TIMER, FAKE_NAT, SIP_AOR, SRV_PORT).
 */
package com.ericsson.research;

import java.util.Hashtable;

public class Configuration {

	private static final Hashtable properties = new Hashtable();

	public static String getProperty(String key) {
		return (String) properties.get(key);
	}

	public static String getProperty(String key, String def) {
		String value = getProperty(key);
		return value == null ? def : value;
	}

	public static int getProperty(String key, int def) {
		try {
			return Integer.parseInt(getProperty(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A null value removes the key. */
	public static void setProperty(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}
}
