package javay.microedition.io;

import com.ericsson.jme.ims.platform.ServiceManager;
import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.jsr180.SipClientConnectionImpl;
import com.ericsson.research.sip.jsr180.SipConnectionNotifierImpl;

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
		if (name.startsWith("sip:") || name.startsWith("sips:")) {
			URI uri;
			try {
				uri = new URI(name);
			} catch (SipEngineException e) {
				throw new IllegalArgumentException("Invalid SIP URI " + name);
			}
			// a server URI (sip:5060, sip:*;type=...) listens, any other is the target of requests
			if (uri.isServer())
				return new SipConnectionNotifierImpl(uri);
			return new SipClientConnectionImpl(uri);
		}
		return javax.microedition.io.Connector.open(name);
	}
}
