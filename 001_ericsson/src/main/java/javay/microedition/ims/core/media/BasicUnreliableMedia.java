/*
 * A Media subtype that declares nothing beyond Media itself.
 */
package javay.microedition.ims.core.media;

public interface BasicUnreliableMedia extends Media {
}
