/*
 * Callback pair for IMS connection and disconnection, registered through
 * ConnectionState.setListener.
 */
package javay.microedition.ims;

public interface ConnectionStateListener {

	void imsConnected();

	void imsDisconnected();
}
