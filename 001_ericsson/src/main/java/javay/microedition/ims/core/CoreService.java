/*
 * Factory of one application's service methods: each create method takes the sending and receiving
 * user ids, plus an event or a refer target and method where the kind needs them, and may throw
 * ImsException; the listener hears what arrives unasked.
 */
package javay.microedition.ims.core;

import javay.microedition.ims.ImsException;
import javay.microedition.ims.Service;

/**
 * The IMS core service: creates the service methods of one application.
 */
public interface CoreService extends Service {

	Capabilities createCapabilities(String fromUserId, String toUserId) throws ImsException;

	PageMessage createPageMessage(String fromUserId, String toUserId) throws ImsException;

	Publication createPublication(String fromUserId, String toUserId, String event) throws ImsException;

	Reference createReference(String fromUserId, String toUserId, String referToUserId, String method) throws ImsException;

	Session createSession(String fromUserId, String toUserId) throws ImsException;

	Subscription createSubscription(String fromUserId, String toUserId, String event) throws ImsException;

	String getLocalUserId();

	void setListener(CoreServiceListener listener);
}
