/*
 * Checks OmronDiscoveryListener on bluecove-emu. A second emulated device offers an SPP service,
 * and the host first inquires and then searches that device's services. The listener is then
 * expected to give the found device and a btspp URL on that device's address.
 */
package com.ericsson.research.bluetooth.omron;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

public class OmronDiscoveryListenerTest extends EmulatedRadioTest {

	@Test
	public void findsOmronDeviceAndItsService() throws Exception {
		StreamConnectionNotifier service = FakeOmronDevice.onEmulator(() -> (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + Constants.SPP_UUID + ";name=SPP")).get(20, TimeUnit.SECONDS);
		Object deviceLock = new Object(), serviceLock = new Object();
		OmronDiscoveryListener listener = new OmronDiscoveryListener(deviceLock, serviceLock);
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		synchronized (deviceLock) {
			agent.startInquiry(DiscoveryAgent.GIAC, listener);
			// Any notify on the lock must hold it, so starting the search while holding the lock
			// keeps the listener's notify from coming before wait releases it; after 20 seconds
			// the test goes on regardless.
			deviceLock.wait(20000);
		}
		RemoteDevice device = listener.getDiscoveredDevice();
		agent.cancelInquiry(listener);
		synchronized (serviceLock) {
			agent.searchServices(null, new UUID[] { Constants.SPP_UUID }, device, listener);
			serviceLock.wait(20000);
		}
		service.close();
		String url = listener.getDiscoveredURL();
		assertTrue(url, url.startsWith("btspp://" + device.getBluetoothAddress() + ":"));
	}
}
