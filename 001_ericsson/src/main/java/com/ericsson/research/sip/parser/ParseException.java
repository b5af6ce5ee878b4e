/*
 * Checked exception for parse failures, optionally carrying a message.
 */
package com.ericsson.research.sip.parser;

public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}

	public ParseException() {
	}

}
