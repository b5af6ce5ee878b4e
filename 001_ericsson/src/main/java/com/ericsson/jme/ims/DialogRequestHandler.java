/*
 * Callback that receives incoming SIP requests routed to it by dialog id.
 */
package com.ericsson.jme.ims;

import javay.microedition.sip.SipServerConnection;

public interface DialogRequestHandler {

    public void processDialogRequest(SipServerConnection ssc);
}
