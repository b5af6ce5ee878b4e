/*
 * Decodes the replies of an Omron pedometer, handing its base class the request order VER, GPD,
 * GDN, GMD, TOK and expected reply lengths of 14 and 20 bytes. The base class calls
 * readGPDResponse and readGDNResponse, which only log the values they decode. It then calls
 * readGMDResponse, which stores six activity totals in fields and posts them with the device
 * address to the handler as one MEASUREMENT_RECEIVED message. The getters and toString read those
 * fields, so they return zero until a GMD reply has been decoded.
 */
package com.ericsson.research.bluetooth.omron;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class OmronPedometer extends OmronBluetoothDevice {
	private static final String TAG = OmronPedometer.class.getName();
		
	public OmronPedometer(InputStream in, OutputStream out, Handler mHandler) {
		super(in, out, new Command[]{Command.VER, Command.GPD, Command.GDN,
				Command.GMD, Command.TOK}, 5+9, 7+13, mHandler);
	}

	@Override
	protected void readGDNResponse(byte[] buffer) {
		Log.d(TAG, "Enter readGDNResponse from Pedometer...");
		
		// Each count is two bytes, high byte first; masking with 0xff stops a byte above 127
		// turning negative, so bytes 0x01 and 0x2C give 300.
		int nb_of_D1 = (buffer[3] & 0xff) << 8 | ((buffer[4] & 0xff) << 0);
		int nb_of_D2 = (buffer[5] & 0xff) << 8 | ((buffer[6] & 0xff) << 0);
		
		Log.d(TAG, "number of D1 (days of every data) : " + nb_of_D1 
				+ ", days of every hour data: " + nb_of_D2);
	}

	@Override
	protected void readGPDResponse(byte[] buffer) {
		int weight = ((buffer[5] & 0xff) << 8) | ((buffer[6] & 0xff) << 0);
		int stride = ((buffer[9] & 0xff) << 8) | ((buffer[10] & 0xff) << 0);
		
		Log.d(TAG, "Weight: " + weight + ", Stride: " + stride);
	}
	
	private int steps, aerobicSteps, minutes, calories, distance, fat;
	
	@Override
	protected void readGMDResponse(byte[] buffer) {
		Log.d(TAG, "Enter readGMDResponse from Pedometer...");
		
		// Steps take 20 bits: byte 3, byte 4, then the high nibble of byte 5, whose low nibble
		// starts aerobicSteps; bytes 0x00, 0x10, 0x2F give 258 steps.
		steps = (((int)buffer[3] & 0xff) << 12) | (((int)buffer[4] & 0xff) << 4) 
				| (((int)buffer[5] & 0xf0) >> 4);
		aerobicSteps = (((int)buffer[5] & 0xf) << 16) | (((int)buffer[6] & 0xff) << 8) |
				((int)buffer[7] & 0xff);
		minutes = (((int)buffer[8] & 0xff) << 8) | ((int)buffer[9] & 0xff);
		// Calories and distance share byte 12 the same way, with the high nibble going to calories
		// and the low nibble to distance.
		calories = (((int)buffer[10] & 0xff) << 12) | (((int)buffer[11] & 0xff) << 4) 
				| (((int)buffer[12] & 0xf0) >> 4);
		distance = (((int)buffer[12] & 0xf) << 16) | (((int)buffer[13] & 0xff) << 8) |
				((int)buffer[14] & 0xff);
		fat = (((int)buffer[15] & 0xff) << 8) | ((int)buffer[16] & 0xff);
		
		Log.d(TAG, "Steps: " + steps + "/day"
				+ " - Aerobic steps: " + aerobicSteps + "/day"
				+ " - Minutes: " + minutes
				+ " - Calories: " + calories + "kcal/day"
				+ " - Distance: " + distance + "km/day - "
				+ "Fat burned: " + fat + "g");
		
		// send message to main GUI thread
		final Message msg = mHandler.obtainMessage(Constants.MEASUREMENT_RECEIVED);
		
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_TYPE, Constants.DeviceType.PEDOMETER.name());
		bundle.putString(Constants.DEVICE_ADDRESS, getBluetoothAddress());
		bundle.putInt(Constants.PedometerData.STEPS.name(), getSteps());
		bundle.putInt(Constants.PedometerData.AEROBIC_STEPS.name(), getAerobicSteps());
		bundle.putInt(Constants.PedometerData.MINUTES.name(), getMinutes());
		bundle.putInt(Constants.PedometerData.CALORIES.name(), getCalories());
		bundle.putInt(Constants.PedometerData.DISTANCE.name(), getDistance());
		bundle.putInt(Constants.PedometerData.FAT.name(), getFat());
		
		msg.setData(bundle);
		// The message is queued for the handler's thread, so this returns without waiting for it
		// to be handled.
		mHandler.sendMessage(msg);
	}

	public int getSteps() {
		return steps;
	}
	
	public int getAerobicSteps() {
		return aerobicSteps;
	}
	
	public int getMinutes() {
		return minutes;
	}
	
	public int getCalories() {
		return calories;
	}
	
	public int getDistance() {
		return distance;
	}
	
	public int getFat() {
		return fat;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Steps: ").append(steps).append("/day");
		buffer.append("Aerobic steps: ").append(aerobicSteps).append("/day");
		buffer.append("Minutes: ").append(minutes);
		buffer.append("Calories: ").append(calories).append("kcal/day");
		buffer.append("Distance: ").append(distance).append("km/day");
		buffer.append("Fat burned: ").append(fat).append("g");
		
		return buffer.toString();
	}
}
