package javay.microedition.sip;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Listens for incoming SIP requests and hands each one out as a server connection.
 */
public interface SipConnectionNotifier extends Connection {

	SipServerConnection acceptAndOpen() throws IOException;

	void setListener(SipServerConnectionListener listener) throws IOException;

	String getLocalAddress() throws IOException;

	int getLocalPort() throws IOException;
}
