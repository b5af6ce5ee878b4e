/*
 * Collects the results of a device inquiry and a service search through discovery callbacks, and
 * wakes waiting threads through the two lock objects passed in. A device is kept only when its
 * major class is the health class and its friendly name starts with one of the three Omron
 * prefixes; a later match replaces an earlier one. Completion callbacks notify the same locks, so
 * a waiter also wakes when nothing matched, and the getters then return null.
 */
package com.ericsson.research.bluetooth.omron;

import android.util.Log;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class OmronDiscoveryListener implements DiscoveryListener {
	private static final String TAG = OmronDiscoveryListener.class
			.getSimpleName();

	private Object deviceDiscoveryLock;
	private Object serviceDiscoveryLock;

	private RemoteDevice omronBtDevice = null;
	private String connectionURL = null;

	public OmronDiscoveryListener(Object deviceInquiryLock,
			Object serviceSearchLock) {
		deviceDiscoveryLock = deviceInquiryLock;
		serviceDiscoveryLock = serviceSearchLock;
	}

	public RemoteDevice getDiscoveredDevice() {
		return omronBtDevice;
	}

	public String getDiscoveredURL() {
		return connectionURL;
	}

	@Override
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// 0x900: health major device class
		if (cod.getMajorDeviceClass() == 2304) {
			try {
				// Passing false lets the stack answer with a name it already holds instead of
				// always asking the device; a failed lookup is printed and the device skipped.
				String deviceName = btDevice.getFriendlyName(false);
				// Search for Omron Health devices
				if (deviceName.startsWith(Constants.WEIGHT_SCALE_NAME_PREFIX) ||
						deviceName.startsWith(Constants.BLOOD_PRESSURE_MONITOR_NAME_PREFIX)
						|| deviceName.startsWith(Constants.PEDOMETER_NAME_PREFIX)) {
					Log.d(TAG, "OMRON Health device found: " + deviceName);

					omronBtDevice = btDevice;

					// Notify the caller
					synchronized (deviceDiscoveryLock) {
						// notify must run while holding the lock's monitor, hence the synchronized
						// block; it wakes at most one waiting thread.
						deviceDiscoveryLock.notify();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Invoked when services are found; the connection URL of the first
	 * service record is stored
	 */
	@Override
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {

		if (servRecord != null && servRecord.length > 0) {
			connectionURL = servRecord[0].getConnectionURL(
					ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}

		synchronized (serviceDiscoveryLock) {
			serviceDiscoveryLock.notify();
		}
	}

	@Override
	public void serviceSearchCompleted(int transID, int respCode) {
		synchronized (serviceDiscoveryLock) {
			serviceDiscoveryLock.notify();
		}
	}

	@Override
	public void inquiryCompleted(int discType) {
		synchronized (deviceDiscoveryLock) {
			deviceDiscoveryLock.notify();
		}
	}

}
