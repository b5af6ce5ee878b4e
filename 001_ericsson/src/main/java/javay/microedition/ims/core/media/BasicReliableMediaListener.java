/*
 * Listener type for BasicReliableMedia that declares no callbacks.
 */
package javay.microedition.ims.core.media;

public interface BasicReliableMediaListener {
}
