package javay.microedition.sip;

/**
 * The server side of a SIP transaction: a request received and the response sent to it.
 */
public interface SipServerConnection extends SipConnection {

	void initResponse(int statusCode) throws SipException;

	void setReasonPhrase(String phrase) throws SipException;
}
