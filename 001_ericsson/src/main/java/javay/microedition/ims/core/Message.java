/*
 * A message with one of three states and its body parts.
 */
package javay.microedition.ims.core;

public interface Message {

	int STATE_UNSENT = 1;
	int STATE_SENT = 2;
	int STATE_RECEIVED = 3;

	int getState();

	MessageBodyPart[] getBodyParts();
}
