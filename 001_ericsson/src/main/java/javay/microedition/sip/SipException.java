package javay.microedition.sip;

import java.io.IOException;

/**
 * A SIP failure with an error code (for example 5 for a call in the wrong state).
 */
public class SipException extends IOException {

	private final byte errorCode;

	public SipException(byte errorCode) {
		this.errorCode = errorCode;
	}

	public SipException(String message, byte errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public byte getErrorCode() {
		return errorCode;
	}
}
