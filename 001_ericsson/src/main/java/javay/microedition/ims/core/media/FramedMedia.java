/*
 * A Media subtype for framed content, declaring nothing of its own.
 */
package javay.microedition.ims.core.media;

public interface FramedMedia extends Media {
}
