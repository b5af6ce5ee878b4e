package com.ericsson.research.sip.jsr180;

import com.ericsson.research.sip.SipMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javay.microedition.sip.SipConnection;

/**
 * Output stream that writes into the body of a SipMessage.
 */
public class SipOutputStream extends OutputStream{
	private SipConnection connection = null;

	private ByteArrayOutputStream buffer = null;


	public SipOutputStream(SipConnection connection, SipMessage message) throws NullPointerException {
		if(connection == null ||message == null){
			throw new NullPointerException();
		}
		// The cast assumes the message's body stream is a ByteArrayOutputStream; bytes written
		// here go straight into the message body.
		this.buffer = (ByteArrayOutputStream) message.openOutputStream();
		this.connection = connection;

	}

	/**
	 * Sends the message when this stream is closed.
	 */
	public void close() throws IOException {
		// Closing the stream sends the whole message, so close() must not be used just to release
		// the stream.
		this.connection.send();
	}
	/**
	 * For internal use only
	 * @throws IOException
	 */
	protected final void closeUnderlying() throws IOException{
		// Closes only the base stream and does not send; send() calls this to release the stream
		// without recursing into close().
		super.close();
	}
	protected final int getSize(){
		return this.buffer.size();
	}

	public synchronized void write(int b) throws IOException {
		this.buffer.write(b);
	}

	public synchronized void write(byte[] bytes, int off, int len) throws IOException {
		this.buffer.write(bytes, off, len);
	}
}
