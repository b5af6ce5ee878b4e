package javay.microedition.ims.core;

/**
 * The common part of every IMS service method (page message, session, ...).
 */
public interface ServiceMethod {

	String getRemoteUserId();

	Message getNextRequest();

	Message getNextResponse();

	Message getPreviousRequest(int method);

	Message[] getPreviousResponses(int method);
}
