/*
 * Base of the media types: constants plus current state and descriptors.
 */
package javay.microedition.ims.core.media;

public interface Media {

	/**
	 * SEND_RECEIVE equals RECEIVE | SEND, 1 | 2 = 3.
	 */
	int DIRECTION_INACTIVE = 0;
	int DIRECTION_RECEIVE = 1;
	int DIRECTION_SEND = 2;
	int DIRECTION_SEND_RECEIVE = 3;

	int STATE_INACTIVE = 1;
	int STATE_PENDING = 2;
	int STATE_ACTIVE = 3;
	int STATE_DELETED = 4;

	int UPDATE_UNCHANGED = 1;
	int UPDATE_MODIFIED = 2;
	int UPDATE_REMOVED = 3;

	int getState();

	MediaDescriptor[] getMediaDescriptors();
}
