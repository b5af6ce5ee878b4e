/*
 * Told whether a sent page message was delivered or failed.
 */
package javay.microedition.ims.core;

public interface PageMessageListener {

	void pageMessageDelivered(PageMessage pageMessage);

	void pageMessageDeliveryFailed(PageMessage pageMessage);
}
