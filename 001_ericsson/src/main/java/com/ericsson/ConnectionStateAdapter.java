/*
 * Implements both IMS connection callbacks as empty methods that do nothing.
 */
package com.ericsson;

import javay.microedition.ims.ConnectionStateListener;

class ConnectionStateAdapter implements ConnectionStateListener {
    public void imsConnected() {
    }

    public void imsDisconnected() {
    }
}
