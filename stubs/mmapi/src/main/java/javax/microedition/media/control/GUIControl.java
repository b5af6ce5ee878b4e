/*
 * A stand-in for the MMAPI (JSR 135) interface, which MicroEmulator lacks and no registry serves:
 * only the member that 001's trailer player calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	Object initDisplayMode(int mode, Object arg);
}
