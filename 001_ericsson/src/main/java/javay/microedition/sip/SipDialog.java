package javay.microedition.sip;

/**
 * A SIP dialog shared by the connections that belong to it.
 */
public interface SipDialog {

	byte getState();

	String getDialogID();

	SipClientConnection getNewClientConnection(String method) throws SipException;
}
