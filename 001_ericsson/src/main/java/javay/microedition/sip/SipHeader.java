package javay.microedition.sip;

import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.parser.SipParser;

/**
 * One SIP header, parsed by the stack's parser from its name and value.
 */
public class SipHeader {

	private final Header header;

	public SipHeader(String name, String value) {
		try {
			header = SipParser.getParser(name + ": " + value + "\r\n").SipHeader(true);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid header " + name + ": " + value);
		}
	}

	/** The value without its parameters. */
	public String getValue() {
		return header.getValue();
	}

	/** The value with its parameters. */
	public String getHeaderValue() {
		StringBuffer sb = new StringBuffer(header.getValue());
		header.printParameters(sb);
		return sb.toString();
	}

	public String getParameter(String name) {
		return header.getParameter(name);
	}
}
