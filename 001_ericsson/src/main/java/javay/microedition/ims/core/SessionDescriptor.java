/*
 * Marker type for a session's description; it declares no members.
 */
package javay.microedition.ims.core;

public interface SessionDescriptor {
}
