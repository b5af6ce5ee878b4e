/*
 * Wraps either a message or another throwable; given a throwable, getCause returns it and
 * printStackTrace prints its trace instead.
 */
package com.ericsson.research.sip;

/**Generic exception for sip engine*/
public class SipEngineException extends Exception {
	private Throwable cause;
	public SipEngineException(String msg) {
		super(msg);
	}
	public SipEngineException(Throwable c) {
		cause=c;
	}

	public void printStackTrace() {
		if (cause!=null)
			cause.printStackTrace();
		else
			super.printStackTrace();
	}
	
	public Throwable getCause(){
		return cause;
	}
	
}
