/*
 * Client transaction: initRequest sets up a request, setRequestURI may retarget it and send from
 * SipConnection sends it; responses arrive through receive with a timeout or through the listener,
 * and ACK, CANCEL, refreshes and credentials are prepared on the same connection.
 */
package javay.microedition.sip;

import java.io.IOException;

/**
 * The client side of a SIP transaction: a request sent and its responses received.
 */
public interface SipClientConnection extends SipConnection {

	void initRequest(String method, SipConnectionNotifier notifier) throws SipException;

	void setRequestURI(String uri) throws SipException;

	void initAck() throws SipException;

	SipClientConnection initCancel() throws SipException;

	boolean receive(long timeout) throws SipException, IOException;

	void setListener(SipClientConnectionListener listener);

	int enableRefresh(SipRefreshListener listener) throws SipException;

	void setCredentials(String username, String password, String realm) throws SipException;

	void setCredentials(String[] usernames, String[] passwords, String[] realms) throws SipException;
}
