/*
 * Token manager of SipParser, written by hand from SipParserConstants and what the parser expects
 * in each lexical state. The longest match wins; on equal length the lower kind, then the plain
 * word of DEFAULT (kind _TOKEN), then UNKNOWN_SYMBOL, one character that any state takes, so no
 * input raises an Error. Tokens of states LS_DISPLAY_NAME, LS_UTF, LS_USER to LS_CPARAM, LS_Q_VALUE
 * and LS_WORD, and H_8LHEX, return to DEFAULT; LS_QOP, LS_HEX and LS_MESSAGE_BODY stay until the
 * parser switches. Header-name keywords (f to Min-SE) match in any case, except pairs that differ
 * only by case (expires/Expires); whitespace in LS_QOP is a special token.
 */
package com.ericsson.research.sip.parser;

import java.io.IOException;

public class SipParserTokenManager implements SipParserConstants {

	/** The literal text of each DEFAULT keyword kind, null for the other kinds. */
	private static final String[]	LITERALS	= new String[tokenImage.length];

	static {
		for (int k = 4; k < tokenImage.length; k++) {
			String image = tokenImage[k];
			if (image.charAt(0) == '"' && k != _HTAB && (k <= REASON || k > UNKNOWN_SYMBOL))
				LITERALS[k] = image.substring(image.charAt(1) == '\\' ? 2 : 1, image.length() - 1);
		}
	}

	private static final String		TOKEN_CHARS	= "-.!%*_+`'~";

	private static final String		MARK		= "-_.!~*'()%";

	public int						curLexicalState	= DEFAULT;

	private CharStream				input_stream;

	/** The characters read for the token being matched. */
	private final StringBuffer		read		= new StringBuffer();

	private boolean					end;

	public SipParserTokenManager(CharStream stream) {
		this.input_stream = stream;
	}

	public void ReInit(CharStream stream) {
		this.input_stream = stream;
		this.curLexicalState = DEFAULT;
	}

	public void SwitchTo(int lexState) {
		this.curLexicalState = lexState;
	}

	/** Gives the last amount characters back to the stream. */
	public void backup(int amount) {
		this.input_stream.backup(amount);
	}

	public Token getNextToken() {
		Token special = null;
		while (true) {
			final Token t = new Token();
			t.specialToken = special;
			this.read.setLength(0);
			this.end = false;
			try {
				this.read.append(this.input_stream.BeginToken());
			} catch (final IOException e) {
				t.kind = EOF;
				t.image = "";
				return t;
			}
			final int state = this.curLexicalState;
			int length = -1;
			for (int k = 0; k < tokenImage.length; k++) {
				final int l = match(state, k);
				if (l > length) {
					length = l;
					t.kind = k;
				}
			}
			if (state == DEFAULT && nonEmpty(span(0, "-_!%`'~")) > length) {
				length = span(0, "-_!%`'~");
				t.kind = _TOKEN;
			}
			if (length < 0) {
				length = 1;
				t.kind = UNKNOWN_SYMBOL;
			}
			this.input_stream.backup(this.read.length() - length);
			t.image = this.input_stream.GetImage();
			if (state != LS_QOP && state != LS_HEX && state != LS_MESSAGE_BODY || t.kind == H_8LHEX)
				this.curLexicalState = DEFAULT;
			if (t.kind != Q_SWS)
				return t;
			special = t;
		}
	}

	/** Length of kind k at the start of the token in the state, -1 for none; only LS_UTF and LS_REASON_PHRASE match empty. */
	private int match(int state, int k) {
		switch (state) {
		case DEFAULT:
			switch (k) {
			case CRLF:
				return crlf(0);
			case LWS:
				return lws(0);
			case NUMBER:
				return nonEmpty(digits(0));
			case HCOLON:
				return after(wsp(0), ':');
			case COLON:
				return after(sws(0), ':');
			case SEMI:
				return after(sws(0), ';');
			case EQUAL:
				return after(sws(0), '=');
			case SLASH:
				return after(sws(0), '/');
			case COMMA:
				return after(sws(0), ',');
			case STAR:
				return after(sws(0), '*');
			case LAQUOT:
				return at(sws(0), '<');
			case RAQUOT:
				return c(0) == '>' ? sws(1) : -1;
			case LDQUOT:
				return at(sws(0), '"');
			case RDQUOT:
				return c(0) == '"' ? sws(1) : -1;
			case QUOTED_STRING:
				return quoted(0);
			default:
				return literal(k);
			}
		case LS_DISPLAY_NAME:
			if (k != DN_DISPLAY_NAME)
				return -1;
			if (c(0) == '"')
				return quoted(0) < 0 ? -1 : wsp(quoted(0));
			return nonEmpty(text(0, TOKEN_CHARS + " \t", true));
		case LS_UTF:
			return k == U_UTF8_HEADER_VALUE ? line(0) : -1;
		case LS_QOP:
			switch (k) {
			case Q_COMMA:
				return c(0) == ',' ? 1 : -1;
			case Q_SWS:
				return lws(0);
			case Q_QUOT:
				return c(0) == '"' ? 1 : -1;
			case Q_AUTH:
			case Q_AUTH_INT:
				return literal(tokenImage[k].substring(1, tokenImage[k].length() - 1), false);
			case Q_TOKEN:
				return nonEmpty(span(0, TOKEN_CHARS));
			}
			return -1;
		case LS_HEX:
			switch (k) {
			case H_LHEX:
				return text(0, "abcdefABCDEF", false) > 0 ? 1 : -1;
			case H_QUOT:
				return c(0) == '"' ? 1 : -1;
			case H_8LHEX:
				return text(0, "abcdefABCDEF", false) >= 8 ? 8 : -1;
			case H_32LHEX:
				return text(0, "abcdefABCDEF", false) >= 32 ? 32 : -1;
			}
			return -1;
		case LS_USER:
			return k == U_USERNAME ? nonEmpty(span(0, MARK + "&=+$,;?/")) : -1;
		case LS_PASSWORD:
			return k == P_PASSWORD ? nonEmpty(span(0, MARK + "&=+$,")) : -1;
		case LS_REASON_PHRASE:
			return k == RP_REASON_PHRASE ? line(0) : -1;
		case LS_PARAM_STRING:
			return k == PS_PARAM_STRING ? nonEmpty(span(0, MARK + "[]/:&+$")) : -1;
		case LS_HOST:
			if (k == H_HOSTNAME)
				return hostname();
			return k == H_IPV4ADDRESS ? ipv4() : -1;
		case LS_TOKEN:
			return k == T_TOKEN ? nonEmpty(span(0, TOKEN_CHARS)) : -1;
		case LS_FTAG:
			return k == _NAME ? nonEmpty(span(0, "-.%*_+`'~")) : -1;
		case LS_CPARAM:
			return k == SIP_INSTANCE_PRM ? quoted(0) : -1;
		case LS_MESSAGE_BODY:
			return k == MB_MESSAGE_BODY_CHAR ? 1 : -1;
		case LS_Q_VALUE:
			if (k != QV_Q_VALUE || digits(0) == 0)
				return -1;
			return c(digits(0)) == '.' ? digits(digits(0) + 1) : digits(0);
		case LS_WORD:
			return k == W_WORD ? nonEmpty(span(0, TOKEN_CHARS + "()<>:\\\"/[]?{}")) : -1;
		}
		return -1;
	}

	/** The character at index i of the token, read as needed; -1 past the end of the input. */
	private int c(int i) {
		while (this.read.length() <= i && !this.end) {
			try {
				this.read.append(this.input_stream.readChar());
			} catch (final IOException e) {
				this.end = true;
			}
		}
		return i < this.read.length() ? this.read.charAt(i) : -1;
	}

	private static boolean isAlphaNum(int ch) {
		return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
	}

	private static int nonEmpty(int length) {
		return length > 0 ? length : -1;
	}

	/** End of the run of characters from i that are letters, digits or in chars. */
	private int span(int i, String chars) {
		while (isAlphaNum(c(i)) || c(i) >= 0 && chars.indexOf(c(i)) >= 0)
			i++;
		return i;
	}

	/** Like span from 0, digits and chars only, and with non-ASCII characters when wide. */
	private int text(int i, String chars, boolean wide) {
		while (c(i) >= '0' && c(i) <= '9' || c(i) >= 0 && chars.indexOf(c(i)) >= 0 || wide && (isAlphaNum(c(i)) || c(i) >= 128))
			i++;
		return i;
	}

	private int digits(int i) {
		return text(i, "", false);
	}

	private int wsp(int i) {
		while (c(i) == ' ' || c(i) == '\t')
			i++;
		return i;
	}

	private int crlf(int i) {
		return c(i) == '\r' && c(i + 1) == '\n' ? i + 2 : -1;
	}

	/** LWS = [*WSP CRLF] 1*WSP: its end, or -1. */
	private int lws(int i) {
		final int j = wsp(i);
		if (crlf(j) > 0 && wsp(j + 2) > j + 2)
			return wsp(j + 2);
		return j > i ? j : -1;
	}

	/** SWS = [LWS]: its end. */
	private int sws(int i) {
		return Math.max(i, lws(i));
	}

	/** The index after ch at i, or -1. */
	private int at(int i, char ch) {
		return c(i) == ch ? i + 1 : -1;
	}

	/** ch at i, then SWS: its end, or -1. */
	private int after(int i, char ch) {
		return at(i, ch) < 0 ? -1 : sws(i + 1);
	}

	/** A quoted string with quoted pairs: its end, or -1. */
	private int quoted(int i) {
		if (c(i) != '"')
			return -1;
		for (i++; c(i) != '"'; i++) {
			if (c(i) < 0 || c(i) == '\r' || c(i) == '\n')
				return -1;
			if (c(i) == '\\')
				i++;
		}
		return i + 1;
	}

	/** The rest of the line with folded lines; may be empty. */
	private int line(int i) {
		while (c(i) >= 0) {
			if (crlf(i) > 0 && wsp(i + 2) > i + 2)
				i += 2;
			else if (c(i) == '\r' || c(i) == '\n')
				break;
			else
				i++;
		}
		return i;
	}

	private int literal(int k) {
		if (LITERALS[k] == null)
			return -1;
		return literal(LITERALS[k], k >= F && k <= MIN_SE);
	}

	private int literal(String text, boolean anyCase) {
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (c(i) != ch && !(anyCase && c(i) >= 0 && Character.toLowerCase((char) c(i)) == Character.toLowerCase(ch)))
				return -1;
		}
		return text.length();
	}

	/** Labels of letters, digits and "-" joined by dots, the last one starting with a letter. */
	private int hostname() {
		int end = -1;
		for (int i = 0; isAlphaNum(c(i)); i++) {
			final boolean top = !(c(i) >= '0' && c(i) <= '9');
			i = span(i, "-");
			if (top)
				end = i;
			if (c(i) != '.')
				break;
		}
		return end;
	}

	/** Four groups of one to three digits joined by dots. */
	private int ipv4() {
		int i = 0;
		for (int group = 0; group < 4; group++) {
			final int j = digits(i);
			if (j == i || j > i + 3 || group < 3 && c(j) != '.')
				return -1;
			i = group < 3 ? j + 1 : j;
		}
		return i;
	}
}
