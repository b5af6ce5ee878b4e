/*
 * Drives finding, bonding and first contact with a health device of one chosen type, and reports
 * each outcome to the caller's Handler as a Message with a Bundle. prepare registers mReceiver,
 * and discoverAndPairDevice then either reports an already bonded match or starts discovery.
 * Broadcasts arriving at mReceiver carry the flow on: a matching found device stops discovery and
 * is bonded, and a completed bond opens an SPP socket and runs the device handshake. clear undoes
 * prepare and stops any SPP server; destroy clears the context given to BlueCove in the
 * constructor. inDiscovery and deviceType are shared between the public methods and the receiver.
 */
package com.ericsson.research.bluetooth.omron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ericsson.research.bluetooth.omron.Constants.DeviceType;
import com.intel.bluetooth.BlueCoveImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Helper class to let you initiate, and handle searching, discovery and pairing
 * of BT devices.
 */
public class OmronAndroidHelper {
	private static final String TAG = OmronAndroidHelper.class.getSimpleName();
	private Context mContext;
	private Handler mHandler;
	private BluetoothAdapter mBtAdapter;
	private OmronSPPServer sppServer = null;
	/**
	 * True from startDiscovery until a match is found, discovery is cancelled or it finishes; this
	 * lets the discovery-finished broadcast tell a search with no match (DEVICE_NOT_FOUND) from
	 * one ended by a match.
	 */
	private boolean inDiscovery;
	/**
	 * Governs both which names match and the DEVICE_TYPE value placed in every Bundle this class
	 * sends.
	 */
	private DeviceType deviceType = DeviceType.WEIGHT_SCALE;
	/**
	 * Static, so it is shared by all instances; only discoverAndPairDevice locks it.
	 */
	private static Object syncObject = new Object();

	public OmronAndroidHelper(Context c, Handler hdlr) {
		mContext = c;
		mHandler = hdlr;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// BlueCove's Android port gets the Android context here; destroy sets it back to null.
		if (Constants.BLUECOVE_ANDROID)
			ReflectionHelper.invoke(BlueCoveImpl.class, "setConfigObject",
					new Object[] { "bluecove.android.context", mContext });
	}

	// Receives the device found, bond state changed and discovery finished
	// broadcasts.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Already bonded devices are skipped here because devicePaired finds them before
				// discovery starts.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					return;
				}
				// A device matches when its major class is HEALTH or UNCATEGORIZED, it has a name,
				// and the name starts with the prefix of the current deviceType; since && binds
				// tighter than ||, each type is paired with its own prefix. With PEDOMETER
				// selected, a HEALTH device named "HHX..." matches and one named "HBF..." is
				// ignored.
				if (device.getBluetoothClass() != null
						&& (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.HEALTH || device
								.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)
						&& device.getName() != null
						&& (deviceType == DeviceType.WEIGHT_SCALE && device
								.getName().startsWith(
										Constants.WEIGHT_SCALE_NAME_PREFIX)
								|| deviceType == DeviceType.PEDOMETER
								&& device.getName().startsWith(
										Constants.PEDOMETER_NAME_PREFIX) || deviceType == DeviceType.BLOOD_PRESSURE_MONITOR
								&& device
										.getName()
										.startsWith(
												Constants.BLOOD_PRESSURE_MONITOR_NAME_PREFIX))) {
					Log.d(TAG, "OMRON device discovered");
					// The OMRON device is found, stop discovering other
					// devices; does
					// it need to be in synchronized block?
					mBtAdapter.cancelDiscovery();
					inDiscovery = false;

					Message msg = mHandler.obtainMessage(Constants.DEVICE_FOUND);
					Bundle bundle = new Bundle();
					bundle.putString(Constants.DEVICE_NAME, device.getName());
					bundle.putString(Constants.DEVICE_ADDRESS,
							device.getAddress());
					bundle.putString(Constants.DEVICE_TYPE, deviceType.name());
					msg.setData(bundle);
					mHandler.sendMessage(msg);
					// The bond result comes back later as an ACTION_BOND_STATE_CHANGED broadcast
					// handled below.
					pairDevice(device);
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// BONDING and NONE transitions are ignored; only a finished bond goes on to the
				// handshake.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					return;
				}
				Log.d(TAG, "OMRON device bonded");
				// connect and the handshake block, so they run on a thread of their own and not on the
				// main thread that runs onReceive; the outcome still reaches mHandler as a Message.
				new Thread() {
					@Override
					public void run() {
						InputStream inputStream = null;
						OutputStream outputStream = null;
						try {
							Log.d(TAG, "connecting to OMRON device for pairing");
							BluetoothSocket socket = device
									.createRfcommSocketToServiceRecord(Constants.SPP_UTIL_UUID);
							// connect blocks until the link is up or fails; a failure throws IOException
							// and leads to DEVICE_NOT_PAIRED.
							socket.connect();
							inputStream = socket.getInputStream();
							outputStream = socket.getOutputStream();
							// send the READY command prior to exchanging commands
							Log.d(TAG, "to exchange pairing messages...");
							OmronBluetoothDevice omronDevice = null;
							// The protocol class is chosen from the bonded device's name prefix, not from
							// deviceType; a device with no name is as unsupported as one with another prefix.
							if (device.getName() == null)
								throw new IOException("Unsupported device with no name");
							if (device.getName().startsWith(
									Constants.WEIGHT_SCALE_NAME_PREFIX)) {
								omronDevice = new OmronWeightScale(inputStream,
										outputStream, mHandler);
							} else if (device.getName().startsWith(
									Constants.PEDOMETER_NAME_PREFIX)) {
								omronDevice = new OmronPedometer(inputStream,
										outputStream, mHandler);
							} else if (device
									.getName()
									.startsWith(
											Constants.BLOOD_PRESSURE_MONITOR_NAME_PREFIX)) {
								omronDevice = new OmronBloodPressureMonitor(
										inputStream, outputStream, mHandler);
							}
							if (omronDevice == null)
								throw new IOException("Unsupported device " + device.getName());
							// Only once the device-specific handshake over the socket streams returns is
							// DEVICE_PAIRED posted.
							omronDevice.readyAndTocAfterPairing();
							Log.d(TAG, "OMRON device paired");
							Message msg = mHandler
									.obtainMessage(Constants.DEVICE_PAIRED);
							Bundle bundle = new Bundle();
							bundle.putString(Constants.DEVICE_NAME, device.getName());
							bundle.putString(Constants.DEVICE_ADDRESS,
									device.getAddress());
							bundle.putString(Constants.DEVICE_TYPE, deviceType.name());
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} catch (IOException e) {
							e.printStackTrace();

							// Any IOException from connecting, opening streams or the handshake is
							// reported with the same name, address and type keys as success.
							Message msg = mHandler
									.obtainMessage(Constants.DEVICE_NOT_PAIRED);
							Bundle bundle = new Bundle();
							bundle.putString(Constants.DEVICE_NAME, device.getName());
							bundle.putString(Constants.DEVICE_ADDRESS,
									device.getAddress());
							bundle.putString(Constants.DEVICE_TYPE, deviceType.name());
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} finally {
							try {
								if (inputStream != null)
									inputStream.close();
								if (outputStream != null)
									outputStream.close();
							} catch (IOException ignore) {
							}
						}
					}
				}.start();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Still true here means discovery ran to the end without a matching device.
				if (inDiscovery) {
					// discovery finished without finding a matching device
					Message msg = mHandler
							.obtainMessage(Constants.DEVICE_NOT_FOUND);
					Bundle bundle = new Bundle();
					bundle.putString(Constants.DEVICE_TYPE, deviceType.name());
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
				inDiscovery = false;
			} // DISCOVERY_FINISHED
		}// onReceive()
	}; // mReceiver

	/**
	 * Must run before discoverAndPairDevice, or the found, bond and finished broadcasts never
	 * reach mReceiver.
	 */
	public void prepare() {
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
	}

	/**
	 * Undoes prepare: cancels discovery, stops the SPP server and unregisters mReceiver.
	 */
	public void clear() {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		stopSPPServer();
		// Don't forget to unregister the ACTION_FOUND receiver.
		mContext.unregisterReceiver(mReceiver);
	}

	public void destroy() {
		if (Constants.BLUECOVE_ANDROID)
			ReflectionHelper.invoke(BlueCoveImpl.class, "setConfigObject",
					new Object[] { "bluecove.android.context", null });
	}

	public void setDeviceType(DeviceType type) {
		deviceType = type;
	}

	/**
	 * A bonded device of the current type is reported as DEVICE_PAIRED at once with no discovery;
	 * otherwise the result arrives later through mReceiver as DEVICE_FOUND followed by
	 * DEVICE_PAIRED or DEVICE_NOT_PAIRED, or as DEVICE_NOT_FOUND.
	 */
	public void discoverAndPairDevice() {
		// first check whether device is already paired
		BluetoothDevice device = devicePaired();
		if (device != null) {
			Message msg = mHandler
					.obtainMessage(Constants.DEVICE_PAIRED);
			Bundle bundle = new Bundle();
			bundle.putString(Constants.DEVICE_NAME, device.getName());
			bundle.putString(Constants.DEVICE_ADDRESS,
					device.getAddress());
			bundle.putString(Constants.DEVICE_TYPE, deviceType.name());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		} else {
			synchronized (syncObject) {
				mBtAdapter.startDiscovery();
				inDiscovery = true;
			}
		}
	}

	public void cancelDiscovery() {
		mBtAdapter.cancelDiscovery();
		inDiscovery = false;
	}

	/**
	 * createBond is invoked through ReflectionHelper and its Boolean result returned; on any
	 * exception DEVICE_NOT_PAIRED is sent with no Bundle, unlike the other paths, and false is
	 * returned.
	 */
	private boolean pairDevice(BluetoothDevice device) {
		Log.d(TAG, "to pair with device");
		// Using reflection:
		try {
			Boolean returnValue = (Boolean) ReflectionHelper.invoke(device,
					"createBond", new Object[0]);
			return returnValue.booleanValue();
		} catch (Exception e) {
			Log.e(TAG, "Failed to execute createBond()", e);
			mHandler.sendEmptyMessage(Constants.DEVICE_NOT_PAIRED);
		}
		return false;
	}

	/**
	 * Uses a local default adapter that shadows the field, applies the same match rule as
	 * discovery, and returns the first match in the set's iteration order, or null when none match
	 * or nothing is bonded.
	 */
	public BluetoothDevice devicePaired() {
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				// Return the first OMRON device of the selected type
				if(device.getBluetoothClass() != null && (device.getBluetoothClass()
						.getMajorDeviceClass() == BluetoothClass.Device.Major.HEALTH || device
						.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) && device.getName() != null && (deviceType == DeviceType.WEIGHT_SCALE && device
						.getName().startsWith(
								Constants.WEIGHT_SCALE_NAME_PREFIX)
						|| deviceType == DeviceType.PEDOMETER
						&& device.getName().startsWith(
								Constants.PEDOMETER_NAME_PREFIX) || deviceType == DeviceType.BLOOD_PRESSURE_MONITOR
						&& device
								.getName()
								.startsWith(
										Constants.BLOOD_PRESSURE_MONITOR_NAME_PREFIX))) {
					Log.d(TAG, "OMRON Health device paired: "
							+ device.getName());
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * The server is created and started only on the first call, with that call's deviceName; every
	 * call, the first included, records the id-to-name pair.
	 */
	public void startSPPServer(String deviceId, String deviceName) {
		if (sppServer == null) {
			sppServer = new OmronSPPServer(mHandler, deviceName);
			sppServer.startServer();
		}
		sppServer.putDeviceName(deviceId, deviceName);
	}
	
	/**
	 * Clearing the field lets a later startSPPServer create a fresh server.
	 */
	public void stopSPPServer() {
		if (sppServer != null) {
			sppServer.stopServer();
			sppServer = null;
		}
	}	
}
