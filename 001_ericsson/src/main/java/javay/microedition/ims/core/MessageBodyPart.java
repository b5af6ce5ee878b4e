/*
 * One part of a message body, whose headers are looked up by key.
 */
package javay.microedition.ims.core;

public interface MessageBodyPart {

	String getHeader(String key);
}
