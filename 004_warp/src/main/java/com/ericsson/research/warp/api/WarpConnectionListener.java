package com.ericsson.research.warp.api;

/**
 *
 * Interface for notifying a listener of connection status changes.
 *
 */
public interface WarpConnectionListener
{
    /**
     * When the connection status changes this method will be called.
     *
     * @param oldState The previous state of the gateway connection.
     * 		Possible states:
     * 		WarpConnectionState.CONNECTED
     * 		WarpConnectionState.DISCONNECTED
     * 		WarpConnectionState.RECONNECTING
     * 		WarpConnectionState.RENEGOTIATING
     * 		WarpConnectionState.AUTH_SENT
     * @param newState The present connection state, as above.
     */
	public void connectionStatusChanged(WarpConnectionState oldState, WarpConnectionState newState);
}
