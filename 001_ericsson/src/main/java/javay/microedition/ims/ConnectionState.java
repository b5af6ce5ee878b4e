package javay.microedition.ims;

import com.ericsson.jme.ims.platform.ServiceManager;

/**
 * Whether the device is registered to the IMS network, and with which identities.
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

	public boolean isConnected() {
		return ServiceManager.getInstance().isConnected();
	}
}
