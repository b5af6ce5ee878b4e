/*
 * Tests the measurement and pairing dialogues of each OmronBluetoothDevice kind against a
 * FakeOmronDevice that is joined to it by two pipes, with no radio involved. Each test passes a
 * constructor reference as Host, reads the result as the next MEASUREMENT_RECEIVED Message and
 * compares it with the values built into the fake's factories.
 */
package com.ericsson.research.bluetooth.omron;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BlueCoveTestRunner.class)
public class OmronBluetoothDeviceTest {
	private final ReceivingHandler handler = new ReceivingHandler();
	/**
	 * Each pipe carries one direction: the fake writes into hostIn, and the host writes into
	 * deviceIn through hostOut.
	 */
	private final PipedInputStream hostIn = new PipedInputStream();
	private final PipedInputStream deviceIn = new PipedInputStream();
	private FutureTask<Void> fake;

	/**
	 * Matches the constructors of the three device classes, so their constructor references can be
	 * passed.
	 */
	interface Host {
		OmronBluetoothDevice create(InputStream in, OutputStream out, Handler handler);
	}

	@After
	public void quit() {
		handler.quit();
	}

	/** The host's device class and the fake device, on the two ends of a pair of pipes. */
	private OmronBluetoothDevice connect(FakeOmronDevice device, Host host) throws Exception {
		PipedOutputStream hostOut = new PipedOutputStream(deviceIn);
		// The fake needs a thread of its own, because it blocks reading its pipe while the host
		// writes to it from the test thread.
		fake = device.serveInThread(deviceIn, new PipedOutputStream(hostIn));
		return host.create(hostIn, hostOut, handler);
	}

	private Bundle measure(FakeOmronDevice device, Host host) throws Exception {
		connect(device, host).readMeasuredValues();
		return handler.next(Constants.MEASUREMENT_RECEIVED).getData();
	}

	@Test
	public void weightScaleMeasurement() throws Exception {
		Bundle values = measure(FakeOmronDevice.weightScale(), OmronWeightScale::new);
		assertEquals("WEIGHT_SCALE", values.getString(Constants.DEVICE_TYPE));
		assertEquals(210.0f, values.getFloat("WEIGHT"), 0.01f);
		assertEquals(25.3f, values.getFloat("BMI"), 0.01f);
		assertEquals(22.5f, values.getFloat("BODY_FAT"), 0.01f);
	}

	@Test
	public void pedometerMeasurement() throws Exception {
		Bundle values = measure(FakeOmronDevice.pedometer(), OmronPedometer::new);
		assertEquals("PEDOMETER", values.getString(Constants.DEVICE_TYPE));
		assertEquals(12345, values.getInt("STEPS"));
		assertEquals(2345, values.getInt("AEROBIC_STEPS"));
		assertEquals(25, values.getInt("MINUTES"));
		assertEquals(300, values.getInt("CALORIES"));
		assertEquals(8, values.getInt("DISTANCE"));
		assertEquals(15, values.getInt("FAT"));
	}

	@Test
	public void bloodPressureMeasurement() throws Exception {
		Bundle values = measure(FakeOmronDevice.bloodPressureMonitor(), OmronBloodPressureMonitor::new);
		assertEquals("BLOOD_PRESSURE_MONITOR", values.getString(Constants.DEVICE_TYPE));
		// SYSTRIC is offset 12 of the fake's GMD reply, which is set to 180; DIASTRIC and PULSE
		// are offsets 13 and 14, set to 95 and 130.
		assertEquals(180, values.getInt("SYSTRIC"));
		assertEquals(95, values.getInt("DIASTRIC"));
		assertEquals(130, values.getInt("PULSE"));
	}

	@Test
	public void pairingHandshake() throws Exception {
		connect(FakeOmronDevice.weightScale(), OmronWeightScale::new).readyAndTocAfterPairing();
		// The get returns once the fake has answered TOK, which needs the host to read READY and
		// send TOK at once; otherwise it fails within 20 seconds.
		fake.get(20, TimeUnit.SECONDS);
	}
}
