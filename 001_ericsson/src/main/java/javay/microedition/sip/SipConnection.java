/*
 * Message side shared by client and server connections: headers added, replaced, removed and read
 * by name, the method, status and request URI read, the body streamed in or out, and send.
 */
package javay.microedition.sip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * A SIP request or response being built, sent or received.
 */
public interface SipConnection extends Connection {

	void addHeader(String name, String value) throws SipException, IllegalArgumentException;

	void setHeader(String name, String value) throws SipException, IllegalArgumentException;

	void removeHeader(String name) throws SipException;

	String getHeader(String name);

	/**
	 * All values of a repeated header, where getHeader returns a single one.
	 */
	String[] getHeaders(String name);

	String getMethod();

	int getStatusCode();

	String getReasonPhrase();

	String getRequestURI();

	SipDialog getDialog();

	InputStream openContentInputStream() throws IOException, SipException;

	OutputStream openContentOutputStream() throws IOException, SipException;

	void send() throws IOException, SipException;

	void setErrorListener(SipErrorListener listener) throws SipException;
}
