/*
 * Wraps one Address as the To header value, printed with separators turned on and cloned around
 * the result of Address.clone.
 */
package com.ericsson.research.sip.header;

import com.ericsson.research.sip.address.Address;

public class ToHeader extends Header {
	
	private Address address;

	public ToHeader() {
		address = new Address();
	}
	
	/**
	 * Stores the given Address reference as is, so later changes to that object show in this
	 * header.
	 */
	public ToHeader(Address to) {
		setAddress(to);
	}
	
	public Header clone() {
		ToHeader header = new ToHeader(this.getAddress().clone());
		header.copyParameters(this);
		return header;
	}
	
	public String getName() {
		return "To";
	}
	
	public void printValue(StringBuffer buf) {
		address.setSeparators(true);
		buf.append(getAddress());
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
	
}
