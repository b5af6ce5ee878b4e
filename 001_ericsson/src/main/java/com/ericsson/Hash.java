package com.ericsson;

import com.ericsson.research.sip.util.Utils;

import java.io.UnsupportedEncodingException;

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
			return Utils.toHexString(Utils.digest(text.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
