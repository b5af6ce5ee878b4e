package javay.microedition.io;

import com.ericsson.jme.ims.platform.ServiceManager;

import java.io.IOException;

import javax.microedition.io.Connection;

import javay.microedition.ims.ImsException;

/**
 * Opens the IMS and SIP connections (imscore:, sip:, sips:); every other scheme goes to the
 * platform's javax.microedition.io.Connector.
 */
public class Connector {

	private Connector() {
	}

	public static Connection open(String name) throws IOException {
		if (name.startsWith("imscore:")) {
			try {
				return ServiceManager.getInstance().createService(name);
			} catch (ImsException e) {
				throw new IOException(e.getMessage());
			}
		}
		return javax.microedition.io.Connector.open(name);
	}
}
