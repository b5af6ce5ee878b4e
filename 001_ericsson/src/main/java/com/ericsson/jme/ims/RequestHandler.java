/*
 * Callback that is handed an incoming SIP server connection to process.
 */
package com.ericsson.jme.ims;

import javay.microedition.sip.SipServerConnection;

public interface RequestHandler {

    public void processRequest(SipServerConnection conn);
}
