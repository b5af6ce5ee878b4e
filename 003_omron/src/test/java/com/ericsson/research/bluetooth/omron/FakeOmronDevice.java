/*
 * Test stand-in for an Omron health device (weight scale, pedometer, blood pressure monitor); the
 * device itself is not rebuilt. It speaks the device's side of the serial dialogue: READY, then it
 * answers each command of the host - VER, GPD, GDN, GMD (its measurement) - until TOK, which it
 * answers OK; after pairing the host sends TOK at once. onEmulator runs code on a new device of
 * the emulated Bluetooth stack, bluecove-emu (see EmulatedRadioTest).
 */
package com.ericsson.research.bluetooth.omron;

import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

class FakeOmronDevice {
	private final int gpdLength;
	private final byte[] gmd;

	/** The GPD reply's length, the GMD reply's length and its bytes as pairs of offset and value. */
	FakeOmronDevice(int gpdLength, int gmdLength, int... offsetsAndValues) {
		this.gpdLength = gpdLength;
		gmd = reply(gmdLength);
		for (int i = 0; i < offsetsAndValues.length; i += 2) {
			gmd[offsetsAndValues[i]] = (byte) offsetsAndValues[i + 1];
		}
	}

	/** 210.0 kg, BMI 25.3, body fat 22.5 %. */
	static FakeOmronDevice weightScale() {
		return new FakeOmronDevice(13, 35, 12, 0x83, 13, 0x40, 15, 0x0f, 16, 0xd0, 17, 0xe1);
	}

	/** 12345 steps, 2345 aerobic, 25 minutes, 300 kcal, 8 km, 15 g fat. */
	static FakeOmronDevice pedometer() {
		return new FakeOmronDevice(14, 20, 3, 0x03, 4, 0x03, 5, 0x90, 6, 0x09, 7, 0x29, 9, 25, 11, 0x12,
				12, 0xc0, 14, 8, 16, 15);
	}

	/** 180/95 mmHg, pulse 130. */
	static FakeOmronDevice bloodPressureMonitor() {
		return new FakeOmronDevice(14, 18, 12, 180, 13, 95, 14, 130);
	}

	private static byte[] reply(int length) {
		byte[] reply = new byte[length];
		reply[0] = 'O';
		reply[1] = 'K';
		return reply;
	}

	/** Speaks the dialogue over a link's streams until the host's TOK. */
	void serve(InputStream in, OutputStream out) throws IOException {
		DataInputStream commands = new DataInputStream(in);
		send(out, "READY".getBytes("US-ASCII"));
		while (true) {
			byte[] name = new byte[3];
			commands.readFully(name);
			String command = new String(name, "US-ASCII");
			commands.readFully(new byte[command.equals("GMD") ? 4 : 2]);
			switch (command) {
			case "VER":
				send(out, reply(15));
				break;
			case "GPD":
				send(out, reply(gpdLength));
				break;
			case "GDN":
				send(out, reply(8));
				break;
			case "GMD":
				send(out, gmd);
				break;
			case "TOK":
				send(out, reply(2));
				return;
			default:
				throw new IOException("unknown command " + command);
			}
		}
	}

	private static void send(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	FutureTask<Void> serveInThread(InputStream in, OutputStream out) {
		return inThread(() -> {
			serve(in, out);
			return null;
		});
	}

	static <T> FutureTask<T> inThread(Callable<T> body) {
		FutureTask<T> task = new FutureTask<T>(body);
		new Thread(task).start();
		return task;
	}

	/** Runs body in a new thread, on a new device of the emulated stack. */
	static <T> FutureTask<T> onEmulator(Callable<T> body) {
		return inThread(() -> {
			EmulatorTestsHelper.useThreadLocalEmulator();
			return body.call();
		});
	}
}
