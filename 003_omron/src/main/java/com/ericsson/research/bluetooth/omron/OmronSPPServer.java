package com.ericsson.research.bluetooth.omron;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/*
 *has a while loop "while (running)" for accept new connections from Omron devices, 
 *in each iteration it will perform: 
 *(1) listen for connections from the device and if connection established then get
 *input and output streams
 *(2) instantiate the specific Omron Bluetooth device handler
 *(3) read the measured values from the device
 *(4) the device handler sends the data to the GUI thread
 */
public class OmronSPPServer implements Runnable {
	private static final String TAG = OmronSPPServer.class.getSimpleName();

	private Handler mHandler;

	private volatile boolean running = false;
	private Thread t;

	private String pairedDeviceName;

	private HashMap<String, String> nameMap;

	/** The open server connection, closed by stopServer so that a waiting acceptAndOpen ends. */
	private volatile StreamConnectionNotifier streamConnNotifier;

	public OmronSPPServer(Handler handler, String pairedDeviceName) {
		nameMap = new HashMap<String, String>();

		mHandler = handler;

		this.pairedDeviceName = pairedDeviceName;
	}

	public void startServer() {
		Log.d(TAG, "to start Bluetooth SPP server...");
		t = new Thread(this);
		running = true;
		t.start();
	}

	public void stopServer() {
		Log.d(TAG, "to stop Bluetooth SPP server...");
		running = false;
		t = null;
		try {
			if (streamConnNotifier != null)
				streamConnNotifier.close();
		} catch (IOException ignore) {
		}
	}

	@Override
	public void run() {
		StreamConnection connection = null;

		final String connectionString = "btspp://" + "localhost:"
				+ Constants.SPP_UUID
				+ ";name=Omron SPP Server;authenticate=false;encrypt=false;master=false"
				+ (Constants.BLUECOVE_ANDROID ? ";android=true" : "");

		while (running) {
			try {
				// open server url
				streamConnNotifier = (StreamConnectionNotifier) Connector
						.open(connectionString);

				// Wait for client connection
				Log.d(TAG, "\nServer Started. Waiting for clients to connect...");
				connection = streamConnNotifier.acceptAndOpen();

				Log.d(TAG, "\nA client has connected");

				InputStream in = connection.openInputStream();
				OutputStream out = connection.openOutputStream();

				try {
					RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
					Log.d(TAG, "device ID: " + dev.getBluetoothAddress() + " just connected ");

					if(nameMap.containsKey(dev.getBluetoothAddress())) {
						// because multiple Bluetooth Health devices can be connected to the app, correctly find the pairedDeviceName
						pairedDeviceName = nameMap.get(dev.getBluetoothAddress()); 
						Log.d(TAG, "Set pairedDeviceName to " + pairedDeviceName);
					}
					
					OmronBluetoothDevice btDevice = null;
					
					if (pairedDeviceName.startsWith(Constants.WEIGHT_SCALE_NAME_PREFIX)) {
						btDevice = new OmronWeightScale(in, out, mHandler);
					} else if (pairedDeviceName.startsWith(Constants.PEDOMETER_NAME_PREFIX)) {
						btDevice = new OmronPedometer(in, out, mHandler);
					} else if (pairedDeviceName.startsWith(Constants.BLOOD_PRESSURE_MONITOR_NAME_PREFIX)) {
						btDevice = new OmronBloodPressureMonitor(in, out, mHandler);
					}

					if (btDevice == null)
						throw new IOException("Unsupported device " + pairedDeviceName);
					
					btDevice.setBluetoothAddress(dev.getBluetoothAddress());

					Log.d(TAG, "\nGoing to read measured value from " + pairedDeviceName);
					btDevice.readMeasuredValues();
					Log.d(TAG, "\nSuccessfully read measured value from " + pairedDeviceName);
					
				} finally {
					in.close();
					out.close();
					connection.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (streamConnNotifier != null)
						streamConnNotifier.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	public void putDeviceName(String deviceID, String deviceName) {
		// remove ":" in the bluetooth address
		deviceID = deviceID.replaceAll(":", "");
		Log.d(TAG, "device ID: " + deviceID + " name: " + deviceName + " is registered to SPPServer");
		nameMap.put(deviceID, deviceName);
	}

	public void setPairedDeviceName(String pairedDeviceName) {
		this.pairedDeviceName = pairedDeviceName;
	}

}
