/*
 * Follows framed transfers keyed by message id: content received with size and file name or
 * failed, delivery success or failure with status code and reason phrase, and progress in bytes.
 */
package javay.microedition.ims.core.media;

public interface FramedMediaListener {

	void contentReceived(FramedMedia media, String messageId, int size, String fileName);

	void contentReceiveFailed(FramedMedia media, String messageId);

	void deliveryFailure(FramedMedia media, String messageId, int statusCode, String reasonPhrase);

	void deliverySuccess(FramedMedia media, String messageId);

	void transferProgress(FramedMedia media, String messageId, int bytesTransferred, int bytesTotal);
}
