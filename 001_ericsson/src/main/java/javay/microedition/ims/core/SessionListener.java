/*
 * Follows a session's life: alerting, start or start failure, updates sent or received and their
 * failure, references received within it, and termination.
 */
package javay.microedition.ims.core;

public interface SessionListener {

	void sessionAlerting(Session session);

	void sessionStarted(Session session);

	void sessionStartFailed(Session session);

	void sessionUpdated(Session session);

	void sessionUpdateFailed(Session session);

	void sessionUpdateReceived(Session session);

	void sessionReferenceReceived(Session session, Reference reference);

	void sessionTerminated(Session session);
}
