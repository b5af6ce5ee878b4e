/*
 * Shared SIP connection logic for the client and server sides: it holds the request, the last
 * response and the refresh messages of one exchange, plus a byte state that gates each operation.
 * getMessage decides which of these messages the header reads, header edits and body streams act
 * on, so every accessor depends on the server flag, the refresh flags and any pending request.
 * Headers can be changed and a body stream opened only in state 2, and opening the stream moves
 * the state to 3. send sets Content-Length, transmits the message and then advances the state by
 * side and message type; close only sets state 5.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.SipEngineDialog;
import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.SipMessage;
import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.SipResponse;
import com.ericsson.research.sip.header.ContentLengthHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.parser.SipParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipErrorListener;
import javay.microedition.sip.SipException;

/**
 * Common implementation of the SipConnection interface.
 */

public class SipConnectionImpl implements SipConnection {
	// current state of this connection
	protected byte state;
	// is it server or client connection
	protected boolean server;
	// the last response of this connection
	protected SipResponse response;
	// the request for this connection;
	protected SipRequest request;

	/**
	 * getMessage returns these two instead of request and response only while refresh is both
	 * enabled and ongoing: the request for the outgoing side, the response for the received side.
	 */
	protected SipRequest refreshRequest;
	protected SipResponse refreshResponse;
	/**
	 * A clone of request, taken on the first send with refresh enabled, before any refresh request
	 * exists.
	 */
	protected SipRequest refreshCopy;

	/**
	 * When set, getMessage returns it for both directions, overriding every other choice; send
	 * clears it after an ACK.
	 */
	protected SipRequest pendingRequest;

	private boolean refreshEnabled = false;
	protected boolean refreshOngoing = false;

	private SipDialog dialog;

	private InputStream contentInputStream;
	private SipOutputStream contentOutputStream;

	// Internal method which by default gets the default response/request
	public SipMessage getMessage(boolean received) {
		if(this.pendingRequest != null){
			return this.pendingRequest;
		}
		if (refreshEnabled && refreshOngoing) {
			if (!received) {
				return refreshRequest;
			} else {
				return refreshResponse;
			}
		}
		// The request is the outgoing message of a client and the received message of a server.
		// For example, a server asking with received=true gets request, while a client asking with
		// received=true gets response.
		if((!server && !received)||(server && received)){
			return request;
		}
		return response;
	}

	public void addHeader(String headerName, String headerContent)
	throws SipException, IllegalArgumentException {
		// Wrong state...
		if (state != 2) {
			throw new SipException("Wrong state " + state, (byte) 5);
		}
		if (headerName == null) {
			throw new NullPointerException();
		}

		try {
			Header header;
			// Name and value are joined into one header line, e.g. "Expires" and "60" become
			// "Expires: 60\r\n", so the parser checks both; any parse or add failure turns into
			// IllegalArgumentException.
			SipParser tempParser = SipParser.getParser(headerName + ":" + " " + headerContent+"\r\n");
			header = tempParser.SipHeader(true);
			this.getMessage(false).addHeader(header,true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Invalid header");
		}
	}

	public SipDialog getDialog() {
		// A server connection for a CANCEL has no dialog.
		if(this.server){
			// For a server, the received message is the request. A CANCEL gets no dialog, and a
			// NOTIFY gets a new wrapper around the request's engine dialog in place of the stored
			// one.
			SipRequest req = (SipRequest) this.getMessage(true);
			if("CANCEL".equals(req.getMethod())){
				return null;
			}else if("NOTIFY".equals(req.getMethod())){
				req = (SipRequest) this.getMessage(true);
				SipEngineDialog sed = req.getDialog();
				SipDialog dialog = null;

				if(sed != null) {
					dialog = new SipDialogImpl(sed);
				}
				return dialog;
			}
		}

		// A stored dialog in state 0 counts as absent.
		if(dialog == null || dialog.getState() == 0){
			return null;
		}
		return dialog;
	}

	public void setDialog(SipDialog dialog) {
		this.dialog =dialog;

	}
	public String getHeader(String headerName) {
		if (headerName == null) {
			throw new NullPointerException();
		}

		SipMessage msg;
		// A server reads from the received message. A client reads from the received message once
		// a response exists, and from its own outgoing request before that.
		if (this.server || response != null) {
			msg = getMessage(true);
		}else {
			msg = getMessage(false);
		}

		Header header = msg.getHeader(headerName);
		if (header != null) {
			StringBuffer buffer = new StringBuffer();
			header.printParameters(buffer);
			// Printed parameters are appended to the value, so the returned string includes any
			// parameters such as a tag.
			return header.getValue() + buffer.toString();
		}
		return null;
	}

	public String[] getHeaders(String headerName) {
		if (headerName == null) {
			throw new NullPointerException();
		}

		SipMessage msg;
		if (this.server || response != null) {
			msg = getMessage(true);
		}else {
			msg = getMessage(false);
		}
		return msg.getJsr180HeaderValues(headerName);
	}

	public String getMethod() {
		// With no pending or refresh message, getMessage(server) picks the request on both sides.
		if(getMessage(server)==null) return null;
		return ((SipRequest) getMessage(server)).getMethod();
	}

	public String getReasonPhrase() {
		try{
			// getMessage(!server) picks the response on both sides. A missing response also yields
			// null, because the NullPointerException is caught as well.
			return ((SipResponse) getMessage(!server)).getReasonPhrase();

		}catch(Exception e){
			// Happens if the message is an instance of SipRequest.
			return null;
		}
	}

	public String getRequestURI() {
		SipRequest req = ((SipRequest) this.getMessage(server));
		if(req!=null){
			if(req.getRequestURI() !=null){
				return req.getRequestURI().toString();
			}
		}
		return null;
	}

	public int getStatusCode() {
		try{
			// As in getReasonPhrase, a request or a missing response yields 0.
			return ((SipResponse) getMessage(!server)).getStatusCode();
		}catch(Exception e){
			// Happens if the message is an instance of SipRequest.
			return 0;
		}
	}

	public InputStream openContentInputStream()
	throws IOException, SipException {
		// The body can be read in states 1, 4 and 7; a message with no body gives an empty stream,
		// not null.
		if ((state == 4 || state == 1)||(state==7)) {
			byte[] buf = getMessage(true).getBody();
			if (buf == null) {
				buf = new byte[0];
			}
			contentInputStream = new ByteArrayInputStream(buf);
			return contentInputStream;
		}
		throw new SipException("Wrong state " + state, (byte) 5);
	}

	public OutputStream openContentOutputStream()
	throws IOException, SipException {
		if (state != 2) {
			throw new SipException("Wrong state " + state, (byte) 5);
		}

		SipMessage message = getMessage(false);
		if (message == null) {
			throw new NullPointerException();
		}

		// A body can be written only after a Content-Type header is set on the outgoing message.
		if (message.getHeader("Content-Type") == null) {
			throw new SipException((byte) 3);
		}

		contentOutputStream = new SipOutputStream(this, message);

		// State 3 rejects further header edits, but send still accepts it.
		state = 3;

		return contentOutputStream;
	}

	public void removeHeader(String headerName) throws SipException {
		if (state != 2) {
			throw new SipException("Wrong state " + state, (byte) 5);
		}

		if (headerName == null) {
			throw new NullPointerException();
		}

		SipMessage msg;
		// Unlike getHeader, a server removes from its outgoing response. A client removes from its
		// request until a response exists, and from the response after that.
		if(this.server || response==null){
			msg = getMessage(false);
		} else {
			msg = getMessage(true);
		}
		msg.removeHeader(headerName);

	}

	public void send() throws IOException, SipException {
		// Sending is allowed from states 2 and 3. A server may also send from state 4 when its
		// response is a 200.
		if (state != 3 && state != 2 && !(state == 4 && server && response.getStatusCode() == 200)) {
			throw new SipException("Wrong state " + state, (byte) 5);
		}

		if(this.usingRefresh() && this.refreshRequest==null){
			this.refreshCopy = this.request.clone();
		}

		SipMessage message = getMessage(false);

		// Content-Length is the number of bytes written to the body stream, or 0 if no stream was
		// opened; e.g. 12 bytes written gives Content-Length 12.
		ContentLengthHeader transportable = new ContentLengthHeader( contentOutputStream != null ? contentOutputStream.getSize() : 0 );

		message.setHeader(transportable);

		if (this.contentOutputStream != null) {
			// Only the base stream is closed here, because the stream's own close calls send
			// again.
			contentOutputStream.closeUnderlying();
			contentOutputStream = null;
		}

		// A request other than ACK waits for its response in state 7 before it goes out, as the
		// response can arrive before send() returns; a failed send puts the earlier state back.
		byte before = state;
		if (!server && !"ACK".equals(((SipRequest)message).getMethod())) {
			state = 7;
		}
		try {
			message.send();
		} catch (SipEngineException e) {
			// A "WRONG STATE" engine error restores the earlier state and becomes SipException.
			// Any other failure moves the connection to state 5 and is raised as IOException.
			state = before;
			String ps = e.getMessage();
			if (ps != null && ps.equals("WRONG STATE")) {
				throw new SipException("Wrong state ", (byte) 5);
			}
			e.printStackTrace();
			state = 5;
			throw new IOException(e.getMessage());
		}

		if (server) {
			// A response outside 100–199 moves a server to state 4. A provisional response returns
			// it to state 1, where initResponse can prepare another response.
			if (((SipResponse)message).getStatusCode() < 100 || ((SipResponse)message).getStatusCode() > 199) {
				state = 4;
			} else {
				state = 1;
			}
		} else {
			// Sending an ACK completes the client transaction.
			if ("ACK".equals(((SipRequest)message).getMethod())) {
				state = 4;
				this.pendingRequest = null;
			}
		}
		Logger.log(this+" leaving send() new state="+state, 2);
	}

	/**
	 * Only checks that the connection is not closed; the listener is not stored.
	 */
	public void setErrorListener(SipErrorListener errorListener) throws SipException {
		if(this.state == 5){
			throw new SipException("Wrong state "+state,(byte) 5);
		}
	}

	public void setHeader(String headerName, String headerContent)throws SipException, IllegalArgumentException {
		// Wrong state...
		if (state != 2) {
			throw new SipException("Wrong state " + state, (byte) 5);
		}
		if (headerName == null) {
			throw new NullPointerException();
		}

		try {
			Header header;
			// Same parse as addHeader, but the parsed header goes through setHeader, and parse
			// failures are not printed.
			SipParser tempParser = SipParser.getParser(headerName + ":" + " " + headerContent+"\r\n");
			header = tempParser.SipHeader(true);
			this.getMessage(false).setHeader(header);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid header ");
		}
	}

	/**
	 * Only marks the connection as closed.
	 */
	public void close() throws IOException {
		this.state = 5;
	}

	public void setRefresh(boolean enableRefresh) {
		// This flag changes getMessage only while refreshOngoing is also true; it also makes send
		// clone the request.
		this.refreshEnabled = enableRefresh;
	}

	public boolean usingRefresh() {
		return this.refreshEnabled;
	}

	public void setRefreshOngoing(boolean refreshOngoing) {
		this.refreshOngoing = refreshOngoing;
	}

	public boolean getRefreshOngoing() {
		return this.refreshOngoing;
	}
}
