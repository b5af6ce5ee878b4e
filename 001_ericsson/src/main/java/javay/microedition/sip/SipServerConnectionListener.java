/*
 * Called with the notifier when an incoming request waits there to be accepted.
 */
package javay.microedition.sip;

public interface SipServerConnectionListener {

	void notifyRequest(SipConnectionNotifier notifier);
}
