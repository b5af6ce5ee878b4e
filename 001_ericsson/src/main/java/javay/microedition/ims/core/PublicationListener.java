/*
 * Told when a publication is delivered, fails to be, or terminates.
 */
package javay.microedition.ims.core;

public interface PublicationListener {

	void publicationDelivered(Publication publication);

	void publicationDeliveryFailed(Publication publication);

	void publicationTerminated(Publication publication);
}
