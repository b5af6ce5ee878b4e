/*
 * Tests over bluecove-emu, the emulated Bluetooth stack in this JVM: the host (the app's phone) is
 * its first device, used by the test's thread and every thread without a device of its own.
 */
package com.ericsson.research.bluetooth.omron;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

@RunWith(BlueCoveTestRunner.class)
public abstract class EmulatedRadioTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		Object host = FakeOmronDevice.onEmulator(BlueCoveImpl::getThreadBluetoothStackID).get(20, TimeUnit.SECONDS);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(host);
		BlueCoveImpl.setThreadBluetoothStackID(host);
	}

	@AfterClass
	public static void stopEmulator() {
		EmulatorTestsHelper.stopInProcessServer();
	}
}
