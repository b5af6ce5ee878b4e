/*
 * One token read by SipParserTokenManager: its kind (a SipParserConstants number), its text, the
 * next token of the parser's lookahead list, and the special tokens read before it.
 */
package com.ericsson.research.sip.parser;

public class Token {

	public int		kind;

	public String	image;

	public Token	next;

	public Token	specialToken;

	public String toString() {
		return this.image;
	}
}
