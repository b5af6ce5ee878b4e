/*
 * A ListHeader named Supported, whose clone calls the inherited clone overload on a new instance
 * and passes this header.
 */
package com.ericsson.research.sip.header;

public class SupportedHeader extends ListHeader {
	
	public Header clone() {
		SupportedHeader header = new SupportedHeader();
		header.clone(this);
		return header;
	}
	
	public String getName() {
		return new String("Supported");
	}
}
