/*
 * A ListHeader named Request-Disposition, whose clone copies this header's values into a fresh
 * instance through the inherited clone overload.
 */
package com.ericsson.research.sip.header;

public class Request_DispositionHeader extends ListHeader {
	
	public Header clone() {
		Request_DispositionHeader header = new Request_DispositionHeader();
		header.clone(this);

		return header;
	}

	public String getName() {
		return "Request-Disposition";
	}

}
