/*
 * Static logger of the SIP stack: each message has a level, one bit of 2..512, and is printed to
 * System.out when that bit is set in the mask.
 */
package com.ericsson.research;

import java.util.Calendar;

public class Logger {

	/** Levels printed; 256 and 512 (the raw bytes sent and read) are left out. */
	private static final int MASK = 0xFF;

	public static void log(String message, int level) {
		logWithoutTimestamp(getTimestamp() + " " + message, level);
	}

	public static void logWithoutTimestamp(String message, int level) {
		if ((level & MASK) != 0)
			System.out.println(message);
	}

	/** "HH:MM:SS.mmm" of now. */
	public static String getTimestamp() {
		Calendar c = Calendar.getInstance();
		int ms = c.get(Calendar.MILLISECOND);
		return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":"
		        + two(c.get(Calendar.SECOND)) + "." + (ms < 100 ? "0" : "") + two(ms);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
