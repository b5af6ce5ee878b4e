/*
 * A Reject-Contact header whose value is always the wildcard "*" followed by its parameters, so
 * cloning copies only those parameters.
 */
package com.ericsson.research.sip.header;

public class Reject_ContactHeader extends Header {

	public Reject_ContactHeader() {
	}

	public Header clone() {
		Reject_ContactHeader reject = new Reject_ContactHeader();

		reject.copyParameters(this);

		return reject;
	}

	public String getName() {
		return "Reject-Contact";
	}

	public void printValue(StringBuffer buf) {
		buf.append("*");
	}

}
