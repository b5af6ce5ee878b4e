/*
 * Tests OmronAndroidHelper under Robolectric with a shadowed remote device named HBF-206IT of
 * major class HEALTH. Found, bond-state and discovery-finished intents are delivered through the
 * main looper, and each outcome is read as the next Message of a ReceivingHandler. Where a
 * handshake follows pairing, a FakeOmronDevice thread serves the shadow RFCOMM socket's streams
 * and its FutureTask is awaited, so a dialogue that fails or stalls fails the test.
 */
package com.ericsson.research.bluetooth.omron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ericsson.research.bluetooth.omron.Constants.DeviceType;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(BlueCoveTestRunner.class)
public class OmronAndroidHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ReceivingHandler handler = new ReceivingHandler();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own helper and its own
	 * handler thread, which clear() stops.
	 */
	private final OmronAndroidHelper helper = new OmronAndroidHelper(context, handler);
	private final BluetoothDevice scale = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

	@Before
	public void prepare() {
		shadowOf(scale).setName("HBF-206IT");
		// BluetoothClass is built from its int constructor through Robolectric's reflection
		// helper, giving the device the major class HEALTH.
		shadowOf(scale).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.Major.HEALTH)));
		helper.prepare();
	}

	@After
	public void clear() {
		helper.clear();
		helper.destroy();
		// The handler's looper is quit last, after the helper is shut down; quitSafely still
		// handles messages that are already due.
		handler.quit();
	}

	private void broadcast(String action) {
		context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
		// Robolectric queues the broadcast on the main looper, and idling it runs the receivers
		// before broadcast returns, so the test's next step sees their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void foundDeviceIsBondedAndPaired() throws Exception {
		shadowOf(scale).setCreatedBond(true);
		helper.discoverAndPairDevice();
		broadcast(BluetoothDevice.ACTION_FOUND);
		assertEquals("HBF-206IT", handler.next(Constants.DEVICE_FOUND).getData().getString(Constants.DEVICE_NAME));
		assertEquals(BluetoothDevice.BOND_BONDED, scale.getBondState());
		ShadowBluetoothSocket socket = shadowOf(scale.createRfcommSocketToServiceRecord(Constants.SPP_UTIL_UUID));
		// The streams are crossed: the fake reads what the host writes into the socket's output
		// sink and writes its replies into the input feeder that the host reads.
		FutureTask<Void> device = FakeOmronDevice.weightScale().serveInThread(socket.getOutputStreamSink(),
				socket.getInputStreamFeeder());
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		assertEquals("00:11:22:33:44:55", handler.next(Constants.DEVICE_PAIRED).getData().getString(Constants.DEVICE_ADDRESS));
		// Waits for the fake to reach TOK; an exception in the fake's thread comes back wrapped in
		// an ExecutionException and fails the test.
		device.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void bondReceiverReturnsBeforeHandshake() throws Exception {
		shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
		ShadowBluetoothSocket socket = shadowOf(scale.createRfcommSocketToServiceRecord(Constants.SPP_UTIL_UUID));
		CountDownLatch received = new CountDownLatch(1);
		// The device holds its answer until onReceive has returned, 5 seconds at most.
		FutureTask<Boolean> device = FakeOmronDevice.inThread(() -> {
			boolean returned = received.await(5, TimeUnit.SECONDS);
			FakeOmronDevice.weightScale().serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
			return returned;
		});
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// This runs only once broadcast, and so onReceive, has returned; if onReceive waited for
		// the handshake, the fake's await would time out after 5 seconds and return false, and the
		// final assertion fails.
		received.countDown();
		handler.next(Constants.DEVICE_PAIRED);
		assertTrue("onReceive waited for the handshake", device.get(20, TimeUnit.SECONDS));
	}

	@Test
	public void bondedDeviceWithNoNameIsNotPaired() throws Exception {
		shadowOf(scale).setName(null);
		shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		handler.next(Constants.DEVICE_NOT_PAIRED);
	}

	@Test
	public void bondedDeviceIsPairedAtOnce() throws Exception {
		shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
		// With the scale among the adapter's bonded devices, discoverAndPairDevice is expected to
		// report it as paired without any broadcast; WEIGHT_SCALE is expected although no device
		// type was set.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale));
		helper.discoverAndPairDevice();
		assertEquals("WEIGHT_SCALE", handler.next(Constants.DEVICE_PAIRED).getData().getString(Constants.DEVICE_TYPE));
	}

	@Test
	public void discoveryWithoutMatchingDevice() throws Exception {
		helper.setDeviceType(DeviceType.PEDOMETER);
		helper.discoverAndPairDevice();
		// The found scale, named HBF-206IT, is not expected to match the pedometer type, so only
		// the end of discovery yields a message, and it carries the type that was searched for.
		broadcast(BluetoothDevice.ACTION_FOUND);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		assertEquals("PEDOMETER", handler.next(Constants.DEVICE_NOT_FOUND).getData().getString(Constants.DEVICE_TYPE));
	}
}
