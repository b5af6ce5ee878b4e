/*
 * Models one Via hop made of protocol, version, transport, the sent-by host and port, and
 * parameters. It prints as protocol/version/transport, then a space, the sent-by text and the
 * parameters.
 */
package com.ericsson.research.sip.header;

import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.util.Parameterable;
import com.ericsson.research.sip.util.Printable;

public class ViaHop extends Parameterable implements Printable {
	/**
	 * Protocol and version default to SIP and 2.0, but transport has no default and is appended as
	 * null until it is set.
	 */
	private String protocol = "SIP";

	private String version = "2.0";

	private String transport;

	private HostPort sentBy;

	public ViaHop() {
		sentBy = new HostPort();
	}

	public ViaHop clone() {
		ViaHop via = new ViaHop();

		via.setProtocol(getProtocol());
		via.setVersion(getVersion());
		via.transport = getTransport();
		// The copy gets the result of HostPort.clone instead of this hop's own instance.
		via.setSentBy(getSentBy().clone());

		via.copyParameters(this);

		return via;
	}

	public void toStringBuffer(StringBuffer str) {
		str.append(protocol);
		str.append("/");
		str.append(version);
		str.append("/");
		str.append(transport);
		str.append(" ");
		sentBy.toStringBuffer(str);
		super.printParameters(str);
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		// The value is stored upper-cased, so sip becomes SIP, and a null argument throws
		// NullPointerException from toUpperCase.
		this.protocol = protocol.toUpperCase();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport.toUpperCase();
	}

	public HostPort getSentBy() {
		return sentBy;
	}

	public void setSentBy(HostPort sentBy) {
		this.sentBy = sentBy;
	}

}
