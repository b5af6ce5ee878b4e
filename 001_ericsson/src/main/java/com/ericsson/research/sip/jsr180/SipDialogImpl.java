/*
 * Wraps an engine dialog for the API, passing its state and ID through. In state 0 it reports no
 * ID and matches no connection. New client connections are created only in states 1 or 2: the
 * method name is upper-cased and parsed, the engine dialog builds the request, and the connection
 * is tied to the UAS of that request's core.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.sip.SipEngineDialog;
import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;

import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipException;

public class SipDialogImpl implements SipDialog{

	private SipEngineDialog engineDialog;

	public SipDialogImpl(SipEngineDialog dialog){
		if(dialog==null){
			throw new NullPointerException();
		}
		this.engineDialog = dialog;
	}

	public String getDialogID() {
		if (this.engineDialog.getState() == 0) {
			return null;
		}
		return this.engineDialog.getDialogId();
	}

	public SipClientConnection getNewClientConnection(String method) throws SipException {
		if(!(this.engineDialog.getState() == 2) && !(this.engineDialog.getState() == 1)){
			throw new SipException("Wrong state "+this.engineDialog.getState(), (byte) 5);
		}
		if (method == null) {
			throw new NullPointerException();
		}
		try {
			// Input is upper-cased before parsing, so "bye" is parsed as "BYE"; a parse failure
			// becomes IllegalArgumentException.
			SipParser parser = SipParser.getParser(method.toUpperCase());
			String m = parser.Method();
			// Will throw an exception if method is invalid
			SipRequest req = this.engineDialog.createRequest(m);

			SipClientConnectionImpl scc = new SipClientConnectionImpl(req);
			scc.setUAS(req.getCore().getUAS());
			return scc;
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public byte getState() {
		return this.engineDialog.getState();
	}

	public boolean isSameDialog(SipConnection sc) {
		// The state check comes before the null check, so a null connection against a dialog in
		// state 0 returns false instead of throwing.
		if(this.engineDialog.getState() == 0){
			return false;
		}
		if (sc == null) {
			throw new NullPointerException();
		}

		// A connection without a dialog, or whose dialog has no ID yet, is not the same dialog.
		SipDialog other = sc.getDialog();
		if (other != null && other.getDialogID() != null
				&& other.getDialogID().equals(this.engineDialog.getDialogId())) {
			return true;
		}
		return false;
	}
}
