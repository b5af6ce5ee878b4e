/*
 * Random identifiers (tags, Call-IDs, cnonces) and MD5 helpers of the SIP stack.
 */
package com.ericsson.research.sip.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Utils {

	private static final Random random = new Random();

	public static Random getRandom() {
		return random;
	}

	public static String generateTag() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	/** A random word, "@" and the local address. */
	public static String generateCallIdentifier(String localIp) {
		return generateTag() + generateTag() + "@" + localIp;
	}

	public static String generateCNonce() {
		return Integer.toHexString(random.nextInt());
	}

	/** MD5 of the bytes. */
	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Two lower case hex digits a byte. */
	public static String toHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			sb.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
		return sb.toString();
	}
}
