/*
 * Notified with the client connection a response has arrived on.
 */
package javay.microedition.sip;

public interface SipClientConnectionListener {

	void notifyResponse(SipClientConnection connection);
}
