/*
 * Parses text into a stack Address, turning SipEngineException into IllegalArgumentException, and
 * exposes the URI's user part.
 */
package javay.microedition.sip;

import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.address.Address;

/**
 * A SIP address, parsed by the stack's parser.
 */
public class SipAddress {

	private final Address address;

	public SipAddress(String address) {
		try {
			this.address = new Address(address);
		} catch (SipEngineException e) {
			throw new IllegalArgumentException("Invalid address " + address);
		}
	}

	public String getUser() {
		// Null when the parsed URI carries no user info.
		return address.getURI().getUserInfo() == null ? null : address.getURI().getUserInfo().getUser();
	}
}
