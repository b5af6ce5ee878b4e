/*
 * Runs the byte-level request and reply exchange with an Omron health device over caller-supplied
 * streams, which no method here closes. readyAndTocAfterPairing handles the session right after
 * pairing, and readMeasuredValues sends requests in the subclass's commandSequence order through
 * sendCommandFollowing. Both gather incoming bytes in a 1024-byte buffer and treat a reply as
 * complete only when the gathered count equals its expected length and it begins with the expected
 * text. They then clear the buffer before sending the next request. Subclasses supply the order
 * and two reply lengths, and decode the GPD, GDN and GMD replies.
 */
package com.ericsson.research.bluetooth.omron;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class OmronBluetoothDevice {
	private static final String TAG = OmronBluetoothDevice.class.getSimpleName();

	protected InputStream mmInStream;
	protected OutputStream mmOutStream;

	protected Handler mHandler;

	protected Command[] commandSequence;

	/**
	 * Expected whole-reply byte counts supplied by the subclass; a reply is only decoded when the
	 * gathered count equals the value exactly, so a wrong value leaves the session waiting.
	 */
	protected int GDNResponseLen, GMDResponseLen;

	protected enum Command {
		VER, GPD, GDN, GMD, TOK, GSI, CMD;
	}

	public OmronBluetoothDevice(InputStream in, OutputStream out,
			Command[] commandSequence, int GDNResponseLen,
			int GMDResponseLen, Handler handler) {
		mmInStream = in;
		mmOutStream = out;

		this.commandSequence = commandSequence;

		this.GDNResponseLen = GDNResponseLen;
		this.GMDResponseLen = GMDResponseLen;

		mHandler = handler;
	}

	/**
	 * Waits for READY, answers with TOK and returns once OK comes back. If the stream ends first,
	 * read returns -1, the loop stops and the method returns normally without OK having been seen.
	 */
	public void readyAndTocAfterPairing() throws IOException {
		// Receive READY after pairing
		byte[] buffer = new byte[1024];
		byte[] tmpBuffer = new byte[1024];

		int currLen = 0, tmpLen;

		Command currentCommand = null;

		while ((tmpLen = mmInStream.read(tmpBuffer)) >= 0) {
			// Checked before copying so an over-long reply throws instead of overrunning the
			// buffer; bytes that never match a reply keep piling up until this fires or the stream
			// ends.
			if (tmpLen > buffer.length - currLen) {
				throw new IOException("Response exceeds buffer size");
			}

			// Copy all data received
			System.arraycopy(tmpBuffer, 0, buffer, currLen, tmpLen);
			currLen += tmpLen;

			// A null command means READY is still awaited; it matches only when exactly five bytes
			// have gathered, so a READY split over several reads still matches once the pieces add
			// up.
			if (currentCommand == null) {
				// READY
				if (currLen == 5
						&& new String(buffer, 0, currLen)
								.equalsIgnoreCase("READY")) {
					Log.d(TAG, "READY received");

					currLen = 0;

					// Send TOK
					sendCommand(Command.TOK);

					currentCommand = Command.TOK;
				}
			} else if ((currentCommand == Command.TOK) && currLen == 2) {
				// OK for TOK
				if ((new String(buffer, 0, currLen)).equalsIgnoreCase("OK")) {
					Log.d(TAG, "OK received, paring successful!");

					// Finished
					return;
				}
			}
		}
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	/* Send commands */
	private void write(byte[] buffer) throws IOException {
		mmOutStream.write(buffer);
		mmOutStream.flush();
	}

	/** GSI */
	private void sendGSI() throws IOException {
		// 47 53 49 30 30
		byte[] buffer = new byte[] { 71, 83, 73, 48, 48 };

		write(buffer);
	}
	
	/**
	 * Byte 3 gives the length of the serial text starting at byte 4, so a value of 6 reads bytes 4
	 * to 9.
	 */
	private void readGSI(byte[] buffer) {		
		int len = (int)buffer[3];
		String serialId = new String(buffer, 4, len);
		
		Log.d(TAG, "Serial ID: " + serialId);
	}
	
	/** VER */
	private void sendVER() throws IOException {
		// 56 45 52 30 30
		byte[] buffer = new byte[] { 86, 69, 82, 48, 48 };

		write(buffer);
	}

	private void readVERResponse(byte[] buffer) {
		String model = new String(buffer, 3, 8);
		String version = new String(buffer, 11, 3);

		Log.d(TAG, "Received OK for VER with model: " + model + ", version: "
				+ version);
	}

	/** GPD */
	// To get User Information
	private void sendGPD() throws IOException {
		// 47 50 44 30 30
		byte[] buffer = new byte[] { 71, 80, 68, 48, 48 };

		write(buffer);
	}

	protected abstract void readGPDResponse(byte[] buffer);

	private String birthday;
	private String gender;

	/** GDN */
	// To get the measurement Data Number
	private void sendGDN() throws IOException {
		// 47 44 4E 30 30
		byte[] buffer = new byte[] { 71, 68, 78, 48, 48 };

		write(buffer);
	}

	protected abstract void readGDNResponse(byte[] buffer);

	/** GMD */
	// To get individual measurement data
	private void sendGMD() throws IOException {
		byte[] buffer = new byte[] { 71, 77, 68, 0, 0, 0, 0 };

		// Checksum is the XOR of bytes 4 and 5
		buffer[6] = (byte) (buffer[4] ^ buffer[5]);

		write(buffer);
	}

	protected abstract void readGMDResponse(byte[] buffer);

	private String bluetoothAddress;

	public void setBluetoothAddress(String address) {
		this.bluetoothAddress = address;
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	/** TOK */
	// To start "send" (5-byte)
	private void sendTOK() throws IOException {
		// 54 4F 4B FF FF
		byte[] buffer = new byte[] { 84, 79, 75, (byte) 0xff, (byte) 0xff };

		write(buffer);
	}

	/* Command dispatcher */
	private void sendCommand(Command cmd) throws IOException {
		// Each case writes one fixed request; CMD falls to the default branch, which writes
		// nothing, yet the log line below still runs.
		switch (cmd) {
		case VER:
			sendVER();
			break;
		case GPD:
			sendGPD();
			break;
		case GDN:
			sendGDN();
			break;
		case GMD:
			sendGMD();
			break;
		case TOK:
			sendTOK();
			break;
		case GSI:
			sendGSI();
			break;
		default:
			break;
		}

		Log.d(TAG, cmd + " sent");
	}

	/**
	 * Returns the command it sent, or null when the sequence is empty or lastCommand is its last
	 * entry or absent. With VER, GPD, GDN, GMD, TOK and lastCommand GMD it sends TOK and returns
	 * it.
	 */
	private Command sendCommandFollowing(Command lastCommand) throws IOException {
		if (commandSequence.length <= 0)
			return null;

		if (lastCommand == null) {
			sendCommand(commandSequence[0]);
			return commandSequence[0];
		}

		for (int i = 0; i < commandSequence.length; i++) {
			if (commandSequence[i] == lastCommand
					&& i < commandSequence.length - 1) {
				sendCommand(commandSequence[i + 1]);
				return commandSequence[i + 1];
			}
		}

		return null;
	}

	/**
	 * Drives the request sequence as a state machine keyed on the last command sent, reading until
	 * the GMD reply has been decoded or the stream ends.
	 */
	public void readMeasuredValues() throws IOException {
		byte[] buffer = new byte[1024];
		byte[] tmpBuffer = new byte[1024];

		int currLen = 0, tmpLen;

		Command currentCommand = null;

		while ((tmpLen = mmInStream.read(tmpBuffer)) >= 0) {
			if (tmpLen > buffer.length - currLen) {
				throw new IOException("Response exceeds buffer size");
			}

			// Copy all data received
			System.arraycopy(tmpBuffer, 0, buffer, currLen, tmpLen);
			currLen += tmpLen;

			Log.d(TAG, "Current buffer = "
					+ new String(buffer, 0, currLen));
			Log.d(TAG, "Total len: " + currLen);

			if (currentCommand == null) {
				// READY
				if (currLen == 5
						&& new String(buffer, 0, currLen)
								.equalsIgnoreCase("READY")) {
					currLen = 0;

					Log.d(TAG, "Received READY, Sending VER.");

					// Send VER
					currentCommand = sendCommandFollowing(currentCommand);
				}
			} else if (currentCommand == Command.VER) {
				// OK for VER
				if (currLen == 15
						&& new String(buffer, 0, currLen).startsWith("OK")) {
					// Total bytes for a VER response
					readVERResponse(buffer);

					currLen = 0;

					// Send the next command in the sequence
					currentCommand = sendCommandFollowing(currentCommand);
				}
			} else if (currentCommand == Command.GSI) {
				// Byte 3 of a GSI reply holds the length of the text after its first four bytes,
				// so a value of 10 means the reply is complete at 14 bytes.
				int totalLen = (int) buffer[3] + 4;
				if (currLen == totalLen
						&& new String(buffer, 0, currLen).startsWith("OK")) {
					// Total bytes for a GSI response
					Log.d(TAG, "Received OK for GSI.");

					readGSI(buffer);

					currLen = 0;

					// Send the next command in the sequence
					currentCommand = sendCommandFollowing(currentCommand);
				}
			} else if (currentCommand == Command.GPD) {
				if (currLen == GDNResponseLen
						&& new String(buffer, 0, currLen).startsWith("OK")) {
					// Total bytes for a GPD response
					Log.d(TAG, "Received OK for GPD.");

					readGPDResponse(buffer);

					currLen = 0;

					// Send GDN
					currentCommand = sendCommandFollowing(currentCommand);
				}
			} else if (currentCommand == Command.GDN) {
				if (currLen == 8 && new String(buffer, 0, currLen).startsWith("OK")) {
					// Total bytes for a GDN response
					Log.d(TAG, "Received OK for GDN");

					readGDNResponse(buffer);

					currLen = 0;

					// Send GMD
					currentCommand = sendCommandFollowing(currentCommand);
				}
			} else if (currentCommand == Command.GMD) {
				if (currLen == GMDResponseLen
						&& new String(buffer, 0, currLen).startsWith("OK")) {
					Log.d(TAG, "Received OK for GMD: " + currLen);
					readGMDResponse(buffer);

					currLen = 0;

					// Send the final command in the sequence
					currentCommand = sendCommandFollowing(currentCommand);

					// The loop ends here after sending the entry that follows GMD, so no reply to
					// that entry is read in this method.
					break;
				}
			}
		}
	}
}
