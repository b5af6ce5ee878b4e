/*
 * A ListHeader named Request-Disposition, whose clone passes a fresh instance to the inherited
 * clone overload.
 */
package com.ericsson.research.sip.header;

public class Request_DispositionHeader extends ListHeader {
	
	public Header clone() {
		Request_DispositionHeader header = new Request_DispositionHeader();
		this.clone(header);

		return header;
	}

	public String getName() {
		return "Request-Disposition";
	}

}
