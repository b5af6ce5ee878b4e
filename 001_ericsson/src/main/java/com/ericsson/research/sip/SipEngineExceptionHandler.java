package com.ericsson.research.sip;

/**The user implements this interface to handle sip engine exceptions*/
public interface SipEngineExceptionHandler {
	/**
	 * @param e the sip engine exception
	 */
	void handleException(SipEngineException e);
}
