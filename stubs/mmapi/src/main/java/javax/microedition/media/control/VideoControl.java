/*
 * A stand-in for the MMAPI (JSR 135) interface, which MicroEmulator lacks and no registry serves:
 * only the members that 001's trailer player calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	void setVisible(boolean visible);
}
