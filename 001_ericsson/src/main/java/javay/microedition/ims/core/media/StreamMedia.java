/*
 * A Media subtype declaring nothing of its own.
 */
package javay.microedition.ims.core.media;

public interface StreamMedia extends Media {
}
