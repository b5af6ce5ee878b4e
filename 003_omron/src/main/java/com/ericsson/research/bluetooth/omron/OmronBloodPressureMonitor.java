/*
 * Speaks the blood pressure monitor's side of the shared device protocol: it gives the base class
 * its command order and handles the GPD, GDN and GMD replies. A GMD reply is decoded into fields
 * and sent to the Handler as a MEASUREMENT_RECEIVED message; the GDN reply is only logged and GPD
 * is ignored.
 */
package com.ericsson.research.bluetooth.omron;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class OmronBloodPressureMonitor extends OmronBluetoothDevice {
	private static final String TAG = OmronBloodPressureMonitor.class.getName();
	private int unit;
	private int systric;
	private int diastric;
	private int pulse;
	private int status;
	private String type;

	/**
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @param handler
	 *            - the Android Handler that is for the communication with the UI thread
	 *            in order to pass the blood pressure measurement event to upper layer (Activity)
	 */
	public OmronBloodPressureMonitor(InputStream inputStream,
			OutputStream outputStream, Handler handler) {
		// Commands are listed in the order VER, GPD, GDN, GMD, TOK; the two numbers go to the base
		// constructor unchanged.
		super(inputStream, outputStream, new OmronBluetoothDevice.Command[] {Command.VER, Command.GPD, Command.GDN, Command.GMD, Command.TOK}, 
				14, 18, handler);
	}

	@Override
	protected void readGPDResponse(byte[] data) {

	}

	@Override
	protected void readGDNResponse(byte[] data) {
		Log.d(TAG, "Enter readGDNResponse from Blood Pressure monitor...");
		// Each count is a big-endian 16-bit value, and masking with 0xFF stops sign extension:
		// bytes 0x01 and (byte)0xF4 give 256 + 244 = 500. Both counts are only logged.
		int numOfUnreadData = (((int) data[3] & 0xFF) << 8) | ((int) data[4] & 0xFF);
		int numOfStoredData = (((int) data[5] & 0xFF) << 8) | ((int) data[6] & 0xFF);
		
		Log.d(TAG, "number of D1 (non-transfer data) : " + numOfUnreadData + ", total stored data: " + numOfStoredData);

	}

	@Override
	protected void readGMDResponse(byte[] data) {
		Log.d(TAG, "Enter readGMDResponse from Blood Pressure monitor...");
		// The unit byte is not masked, so only 0 gives "mmHg" below and any other value gives
		// "kPa".
		this.unit = (int) data[10];
		Log.d(TAG, "buffer[11]: " + data[11] + " buffer[12]: " + data[12]);
		// Systolic is big-endian across bytes 11 and 12 (0x00, 0x78 gives 120); diastolic and
		// pulse are single unsigned bytes and status is a 16-bit value from bytes 15 and 16.
		this.systric = (((int) data[11] & 0xFF) << 8) | ((int) data[12] & 0xFF);
		this.diastric = (int) data[13] & 0xFF;
		this.pulse = (int) data[14] & 0xFF;
		this.status = (((int) data[15] & 0xFF) << 8) | ((int) data[16] & 0xFF);
		this.type = unit == 0 ? "mmHg" : "kPa";
		Log.d(TAG, "Blood pressure: " + systric + "/" + diastric + " " + type
				+ " - Pulse: " + pulse);
		// need to notify the UI
		Message msg = mHandler.obtainMessage(Constants.MEASUREMENT_RECEIVED);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_TYPE,
				Constants.DeviceType.BLOOD_PRESSURE_MONITOR.name());
		bundle.putString(Constants.DEVICE_ADDRESS, getBluetoothAddress());
		bundle.putInt(Constants.BloodPressureMonitorData.SYSTRIC.name(),
				getSystric());
		bundle.putInt(Constants.BloodPressureMonitorData.DIASTRIC.name(),
				getDiastric());
		bundle.putInt(Constants.BloodPressureMonitorData.PULSE.name(),
				getPulse());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public int getUnit() {
		return unit;
	}
	public int getSystric() {
		return systric;
	}
	public int getDiastric() {
		return diastric;
	}
	public int getPulse() {
		return pulse;
	}

	public int getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	/**
	 * Return the measurement information in String representation
	 */
	public String toString() {
		// No separator is added after the diastolic value or before "Pulse", so 120/80 at 70 in
		// mmHg prints as "Blood pressure: 120/80mmHgPulse: 70".
		StringBuffer strbuffer = new StringBuffer();
		strbuffer.append("Blood pressure: ").append(this.systric).append("/").append(this.diastric);
		strbuffer.append(this.type);
		strbuffer.append("Pulse: ").append(this.pulse);
		
		return strbuffer.toString();
	}

}
