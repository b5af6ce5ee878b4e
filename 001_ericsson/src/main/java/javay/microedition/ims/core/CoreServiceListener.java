/*
 * Receives what arrives on a core service unasked (page messages, references, session invitations,
 * unsolicited notifies) and its closing, each with the service.
 */
package javay.microedition.ims.core;

public interface CoreServiceListener {

	void pageMessageReceived(CoreService service, PageMessage message);

	void referenceReceived(CoreService service, Reference reference);

	void serviceClosed(CoreService service);

	void sessionInvitationReceived(CoreService service, Session session);

	void unsolicitedNotifyReceived(CoreService service, Message notify);
}
