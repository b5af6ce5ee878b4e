/*
 * A ListHeader named Require, whose clone calls the inherited clone overload on a new instance and
 * passes this header.
 */
package com.ericsson.research.sip.header;

public class RequireHeader extends ListHeader {
	
	public Header clone() {
		RequireHeader header = new RequireHeader();
		header.clone(this);

		return header;
	}
	
	public String getName() {
		return new String("Require");
	}
}
