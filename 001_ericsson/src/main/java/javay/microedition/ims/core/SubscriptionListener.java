/*
 * Told when a subscription starts or fails to, for each notify it receives, and when it
 * terminates.
 */
package javay.microedition.ims.core;

public interface SubscriptionListener {

	void subscriptionStarted(Subscription subscription);

	void subscriptionStartFailed(Subscription subscription);

	void subscriptionNotify(Subscription subscription, Message notify);

	void subscriptionTerminated(Subscription subscription);
}
