/*
 * Told whether a capability query was delivered or its delivery failed.
 */
package javay.microedition.ims.core;

public interface CapabilitiesListener {

	void capabilityQueryDelivered(Capabilities capabilities);

	void capabilityQueryDeliveryFailed(Capabilities capabilities);
}
