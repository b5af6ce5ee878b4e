package com.ericsson;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes passwords the way the cinema's server stores and compares them: the lower-case hex MD5
 * of the text's UTF-8 bytes.
 */
public class Hash
{
	/** Mode 1, the only one, is MD5. */
	public String generateHash(String text, int mode)
	{
		if (mode != 1)
		{
			throw new IllegalArgumentException("Unknown hash mode " + mode);
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
