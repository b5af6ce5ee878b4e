/*
 * Gets each refresh result by refresh id, status code and reason phrase.
 */
package javay.microedition.sip;

public interface SipRefreshListener {

	void refreshEvent(int refreshID, int statusCode, String reasonPhrase);
}
