package javay.microedition.ims;

/**
 * A failure of the IMS engine.
 */
public class ImsException extends Exception {

	public ImsException(String message) {
		super(message);
	}
}
