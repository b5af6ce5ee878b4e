package javay.microedition.ims;

/**
 * Thrown when a method is called on a Service that is already closed.
 */
public class ServiceClosedException extends ImsException {

	public ServiceClosedException(String message) {
		super(message);
	}
}
