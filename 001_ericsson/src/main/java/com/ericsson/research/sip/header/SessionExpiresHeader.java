/*
 * Reuses ExpiresHeader except for the name, and clone passes a new instance to the inherited clone
 * overload.
 */
package com.ericsson.research.sip.header;

public class SessionExpiresHeader extends ExpiresHeader {
	public Header clone() {
		return this.clone(new SessionExpiresHeader());
	}

	public String getName() {
		return "Session-Expires";
	}

}
