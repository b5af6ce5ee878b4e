/*
 * Receives a connection's error messages as plain text.
 */
package javay.microedition.sip;

public interface SipErrorListener {

	void notifyError(String message);
}
