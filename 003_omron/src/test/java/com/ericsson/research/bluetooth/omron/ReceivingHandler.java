/*
 * The app's side in the tests: a Handler on its own thread that keeps each Message it handles.
 */
package com.ericsson.research.bluetooth.omron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class ReceivingHandler extends Handler {
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	ReceivingHandler() {
		super(startedThread().getLooper());
	}

	private static HandlerThread startedThread() {
		HandlerThread thread = new HandlerThread("ReceivingHandler");
		thread.start();
		return thread;
	}

	@Override
	public void handleMessage(Message msg) {
		received.add(Message.obtain(msg));
	}

	/** The next Message handled, waiting 20 seconds at most; its what must be expected. */
	Message next(int expected) throws InterruptedException {
		Message msg = received.poll(20, TimeUnit.SECONDS);
		assertNotNull("no message " + expected, msg);
		assertEquals(expected, msg.what);
		return msg;
	}

	void quit() {
		getLooper().quitSafely();
	}
}
