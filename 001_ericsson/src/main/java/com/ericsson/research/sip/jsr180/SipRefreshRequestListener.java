/*
 * Callback for one refresh id: it opens the body stream of the refresh request with the given
 * expiry and receives failure codes.
 */
package com.ericsson.research.sip.jsr180;

import java.io.IOException;
import java.io.OutputStream;

import javay.microedition.sip.SipException;

public interface SipRefreshRequestListener {
	public OutputStream openContentOutputStream(String[] contact, String type, int length, long expires) throws SipException, IOException;

	public void failureOccurred(int eventID, String content);
}
