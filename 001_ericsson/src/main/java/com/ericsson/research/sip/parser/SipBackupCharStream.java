/*
 * Feeds the parser one character per byte from an input stream. It buffers the current token and
 * keeps up to ten earlier chunks of consumed bytes, so backup can step back across token
 * boundaries. Bytes before bufferPosition form the current image, and bytes after it were read
 * ahead. BeginToken starts a new token, readChar advances and backup rewinds.
 */
package com.ericsson.research.sip.parser;

import com.ericsson.research.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

public class SipBackupCharStream implements CharStream {

	private InputStream		input;
	private byte[]			pendingBytes;
	private final byte[]	readBuffer	= new byte[2048];
	private int				bufferPosition;

	private final Stack		backupStack	= new Stack();

	public SipBackupCharStream(InputStream is) {
		this.input = is;
		this.pendingBytes = new byte[0];
		this.backupStack.ensureCapacity(10);
	}

	/**
	 * Saves the consumed bytes as one chunk, dropping the oldest chunk beyond ten, and keeps only
	 * the unread rest; e.g. pending "INVITE sip" at position 6 pushes "INVITE", leaves " sip" at
	 * position 0 and returns ' '.
	 */
	public char BeginToken() throws IOException {
		if (this.bufferPosition > 0) {
			byte[] nb = new byte[this.bufferPosition];
			System.arraycopy(this.pendingBytes, 0, nb, 0, this.bufferPosition);
			this.backupStack.push(nb);
			if (this.backupStack.size() > 10) {
				this.backupStack.removeElementAt(0);
			}
			nb = new byte[this.pendingBytes.length - this.bufferPosition];
			System.arraycopy(this.pendingBytes, this.bufferPosition, nb, 0,
			        this.pendingBytes.length - this.bufferPosition);
			this.pendingBytes = nb;
			this.bufferPosition = 0;
		}
		return readChar();
	}

	public void Done() {
		this.pendingBytes = null;
		this.input = null;
	}

	public String GetImage() {
		try {
			return new String(this.pendingBytes, 0, this.bufferPosition,
			        "ISO-8859-1");
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(this.pendingBytes, 0, this.bufferPosition);
		}
	}

	public char[] GetSuffix(int len) {
		final String t = GetImage();
		// Throws if len is greater than the image length.
		return t.substring(t.length() - len, t.length()).toCharArray();
	}

	/**
	 * The position getters always return 0; this stream tracks no lines or columns.
	 */
	public int getBeginColumn() {
		return 0;
	}

	public int getBeginLine() {
		return 0;
	}

	public int getColumn() {
		return 0;
	}

	public int getEndColumn() {
		return 0;
	}

	public int getEndLine() {
		return 0;
	}

	public int getLine() {
		return 0;
	}

	/**
	 * Prepends saved chunks until enough bytes lie behind the position, otherwise throws "Buffer
	 * underflow"; at position 2 with "INVITE" on top, backup(5) restores position 8 and then ends
	 * at 3.
	 */
	public void backup(int amount) {
		while (this.backupStack.size() > 0 && amount > this.bufferPosition) {
			final byte[] ob = (byte[]) this.backupStack.pop();
			final byte[] nb = new byte[this.pendingBytes.length + ob.length];
			System.arraycopy(ob, 0, nb, 0, ob.length);
			System.arraycopy(this.pendingBytes, 0, nb, ob.length,
			        this.pendingBytes.length);
			this.pendingBytes = nb;
			this.bufferPosition += ob.length;
		}
		if (amount > this.bufferPosition) {
			throw new RuntimeException("Buffer underflow");
		}
		this.bufferPosition = this.bufferPosition - amount;
	}

	public char readChar() throws IOException {
		if (this.bufferPosition == this.pendingBytes.length) {
			// End of stream surfaces as an IOException, not as a sentinel char.
			final int i = this.input.read(this.readBuffer);
			if (i == -1)
				throw new IOException();
			Logger.logWithoutTimestamp(new String(this.readBuffer, 0, i), 512);
			final byte[] nb = new byte[this.pendingBytes.length + i];
			System.arraycopy(this.pendingBytes, 0, nb, 0,
			        this.pendingBytes.length);
			System.arraycopy(this.readBuffer, 0, nb, this.pendingBytes.length,
			        i);
			this.pendingBytes = nb;
		}
		return (char) (this.pendingBytes[this.bufferPosition++] & 0xFF);
	}
}
