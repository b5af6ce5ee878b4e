/*
 * Told of a reference's delivery or its failure, of each notify it gets, and of its end.
 */
package javay.microedition.ims.core;

public interface ReferenceListener {

	void referenceDelivered(Reference reference);

	void referenceDeliveryFailed(Reference reference);

	void referenceNotify(Reference reference, Message notify);

	void referenceTerminated(Reference reference);
}
