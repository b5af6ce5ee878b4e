/*
 * A page message sent with content and content type, or received; its three state values equal
 * Message's.
 */
package javay.microedition.ims.core;

import javay.microedition.ims.ServiceClosedException;

public interface PageMessage extends ServiceMethod {

	int STATE_UNSENT = 1;
	int STATE_SENT = 2;
	int STATE_RECEIVED = 3;

	byte[] getContent();

	String getContentType();

	int getState();

	void send(byte[] content, String contentType) throws ServiceClosedException;

	void setListener(PageMessageListener listener);
}
