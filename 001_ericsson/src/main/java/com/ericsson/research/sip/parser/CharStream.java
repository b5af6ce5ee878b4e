/*
 * The character source of SipParserTokenManager (the JavaCC 5 CharStream interface).
 */
package com.ericsson.research.sip.parser;

import java.io.IOException;

public interface CharStream {

	char readChar() throws IOException;

	void backup(int amount);

	char BeginToken() throws IOException;

	String GetImage();
}
