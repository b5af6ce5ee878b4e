package javay.microedition.ims;

import com.ericsson.jme.ims.platform.ServiceManager;

/**
 * Tells a listener when the device registers to the IMS network and when it leaves it.
 */
public class ConnectionState {

	private static ConnectionState instance;

	private ConnectionState() {
	}

	public static synchronized ConnectionState getConnectionState() {
		if (instance == null) {
			instance = new ConnectionState();
		}
		return instance;
	}

	public void setListener(ConnectionStateListener listener) {
		ServiceManager.getInstance().setListener(listener);
	}
}
