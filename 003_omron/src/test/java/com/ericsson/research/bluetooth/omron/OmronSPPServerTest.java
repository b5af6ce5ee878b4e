/*
 * Tests the SPP server that OmronAndroidHelper starts on the emulated stack, starting it before
 * each test and stopping it after. Each connecting device runs as a new emulated device through
 * onEmulator. It finds the server by service search, opens a btspp link and serves the fake
 * dialogue, while the test thread waits for the helper's messages.
 */
package com.ericsson.research.bluetooth.omron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app starts the SPP server through OmronAndroidHelper; the device connects to it. */
public class OmronSPPServerTest extends EmulatedRadioTest {
	private final ReceivingHandler handler = new ReceivingHandler();
	private OmronAndroidHelper helper;

	@Before
	public void startServer() {
		helper = new OmronAndroidHelper(RuntimeEnvironment.getApplication(), handler);
		helper.startSPPServer("00:00:00:00:00:00", "HEM-7081-IT");
	}

	@After
	public void stopServer() {
		helper.stopSPPServer();
		handler.quit();
	}

	/** The server's URL, found as a device finds it: by inquiry and service search. */
	private static String findServer() throws Exception {
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		// selectService returns null when it finds no matching service, so the search is tried up
		// to ten times before giving up with an IOException.
		for (int i = 0; i < 10; i++) {
			String url = agent.selectService(Constants.SPP_UUID, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			if (url != null) {
				return url;
			}
		}
		throw new IOException("no SPP server found");
	}

	@Test
	public void measurementOfConnectingDevice() throws Exception {
		AtomicReference<String> address = new AtomicReference<String>();
		FakeOmronDevice.onEmulator(() -> {
			// The connecting device records its own address so that it can be compared with the
			// address the helper reports.
			address.set(LocalDevice.getLocalDevice().getBluetoothAddress());
			StreamConnection link = (StreamConnection) Connector.open(findServer());
			FakeOmronDevice.bloodPressureMonitor().serve(link.openInputStream(), link.openOutputStream());
			return null;
		});
		// The device's FutureTask is never awaited, so this 20 second wait for the measurement is
		// what bounds the test.
		Bundle values = handler.next(Constants.MEASUREMENT_RECEIVED).getData();
		assertEquals(address.get(), values.getString(Constants.DEVICE_ADDRESS));
		assertEquals(180, values.getInt("SYSTRIC"));
	}

	@Test
	public void serverOutlivesAnUnsupportedDevice() throws Exception {
		FakeOmronDevice.onEmulator(() -> {
			helper.startSPPServer(LocalDevice.getLocalDevice().getBluetoothAddress(), "XYZ-100");
			// The read returns once the server sends a byte or closes the link, and either ends
			// this first device's task; its result is not checked.
			return ((StreamConnection) Connector.open(findServer())).openInputStream().read();
		}).get(30, TimeUnit.SECONDS);
		FakeOmronDevice.onEmulator(() -> {
			helper.startSPPServer(LocalDevice.getLocalDevice().getBluetoothAddress(), "HEM-7081-IT");
			StreamConnection link = (StreamConnection) Connector.open(findServer());
			FakeOmronDevice.bloodPressureMonitor().serve(link.openInputStream(), link.openOutputStream());
			return null;
		});
		// A measurement from the second device shows that the server still accepts connections
		// after the first.
		assertEquals(180, handler.next(Constants.MEASUREMENT_RECEIVED).getData().getInt("SYSTRIC"));
	}

	@Test
	public void stoppedServerTakesNoConnection() throws Exception {
		// The URL is found while the server runs and used after it stops; FutureTask.get wraps the
		// connect's exception in an ExecutionException, whose cause must be an IOException.
		String url = FakeOmronDevice.onEmulator(OmronSPPServerTest::findServer).get(30, TimeUnit.SECONDS);
		helper.stopSPPServer();
		try {
			FakeOmronDevice.onEmulator(() -> Connector.open(url)).get(20, TimeUnit.SECONDS);
			fail("connected to a stopped server");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
