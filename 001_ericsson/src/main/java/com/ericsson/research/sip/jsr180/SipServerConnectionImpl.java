/*
 * Server side of one received request. The constructor records the request and its dialog, and
 * starts in state 4 for an ACK or in state 1 otherwise. initResponse builds the response from the
 * request, marks provisional INVITE responses as reliable when the request asks for 100rel, sets a
 * Contact on a 200 to an INVITE, and moves to state 2. After the inherited send, the connection
 * adopts a dialog that the response created.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.header.ContactHeader;
import com.ericsson.research.sip.header.RSeqHeader;
import com.ericsson.research.sip.header.RequireHeader;
import com.ericsson.research.sip.header.ToHeader;
import com.ericsson.research.sip.parser.SipParser;

import java.io.IOException;

import javay.microedition.sip.SipException;
import javay.microedition.sip.SipServerConnection;

public class SipServerConnectionImpl extends SipConnectionImpl implements SipServerConnection {
	private SipConnectionNotifierImpl notifier;

	/**
	 * RSeq value for reliable provisional responses; it starts at 1 and grows by one for each such
	 * response on this connection.
	 */
	private int rSeqNumber = 1;


	protected SipServerConnectionImpl(SipConnectionNotifierImpl scn, SipRequest request) {
		this.server = true;
		this.notifier = scn;

		if(request==null){
			throw new NullPointerException();
		}

		this.request = request;

		if(request.getDialog() != null) {
			this.setDialog(new SipDialogImpl(request.getDialog()));
		}

		if ("ACK".equals(this.request.getMethod())) {
			this.state = 4;
		} else {
			this.state = 1;
		}
	}

	public void initResponse(int statusCode) throws SipException {
		if (this.state != 1) {
			throw new SipException("Wrong state " + this.state, (byte) 5);
		}

		if (statusCode < 100 || statusCode > 699) {
			throw new IllegalArgumentException("Invalid status code");
		}
		this.response = this.request.createResponse(statusCode);
		// When the request's To header has no tag, the response's To header is copied onto the
		// request, so both carry the same To.
		if(this.request.getHeader("To").getParameter("tag")==null){
			ToHeader to = (ToHeader) this.response.getHeader("To");
			this.request.setHeader(to);
		}
		// 100 itself is excluded. For example, a 180 to an INVITE carrying "Require: 100rel" or
		// "Supported: 100rel" gets Require: 100rel and the next RSeq.
		if (statusCode >= 101 && statusCode <= 199) {
			if ("INVITE".equals(this.getMethod())) {
				// So its a provisional response to an INVITE
				// Check for "Require" or "Supported"
				boolean prack = false;
				String[] hdr = this.request.getJsr180HeaderValues("Require");
				if (hdr != null) {
					for (int i = 0; i < hdr.length; i++) {
						if (hdr[i].equals("100rel")) {
							prack = true;
						}
					}
				}
				hdr = this.request.getJsr180HeaderValues("Supported");
				if (hdr != null) {
					for (int i = 0; i < hdr.length; i++) {
						if (hdr[i].equals("100rel")) {
							prack = true;
						}
					}
				}
				if (prack) {
					// Mark the provisional response as reliable.
					RequireHeader req = new RequireHeader();
					RSeqHeader header = new RSeqHeader(this.rSeqNumber++);
					req.setValue("100rel");
					this.response.setHeader(req);
					this.response.setHeader(header);
				}
			}
		}

		if(statusCode == 200){
			if ("INVITE".equals(this.getMethod())) {
				// Automatically set contactURI.
				try {
					// The Contact uses the notifier's local address and port, the request URI's
					// scheme and the notifier URI's transport; if the address cannot be read, the
					// response is sent without a Contact.
					URI uri = new URI(this.request.getRequestURI().getScheme(), new HostPort( this.notifier.getLocalAddress(), this.notifier.getLocalPort() ));
					uri.setParameter("transport", this.notifier.getURI().getSchemedTransport());
					this.response.setHeader(new ContactHeader(uri));
				} catch (IOException e) {

				}

			}
		}

		this.state = 2;
	}

	public void setReasonPhrase(String reason)
	throws SipException, IllegalArgumentException {
		if (this.state != 2) {
			throw new SipException("Wrong state " + this.state, (byte) 5);
		}

		try {
			// The parser only checks the phrase; the caller's string is stored unchanged.
			SipParser tempParser = SipParser.getParser(reason);
			tempParser.ReasonPhrase();
			// Only to make sure "reason" is valid....
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid reason phrase");
		}

		this.response.setReasonPhrase(reason);
	}

	public void send() throws IOException, SipException {
		super.send();
		// super.send has already moved the state. The response's dialog is adopted only when
		// getDialog returns null, for example when no dialog is set or the stored one is in state
		// 0.
		if(this.response.getDialog()!=null && this.getDialog()==null){
			this.setDialog(new SipDialogImpl(this.response.getDialog()));
		}
	}

	public String toString() {
		return "SipServerConnectionImpl";
	}
}
