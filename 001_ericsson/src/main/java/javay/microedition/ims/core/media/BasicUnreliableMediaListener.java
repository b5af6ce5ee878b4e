/*
 * Told each time content arrives on a BasicUnreliableMedia.
 */
package javay.microedition.ims.core.media;

public interface BasicUnreliableMediaListener {

	void contentReceived(BasicUnreliableMedia media);
}
