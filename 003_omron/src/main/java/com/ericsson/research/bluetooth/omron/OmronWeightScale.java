/*
 * Decodes the replies of an Omron weight scale in the request order VER, GPD, GDN, GMD, TOK, with
 * expected reply lengths of 13 and 35 bytes handed to the base class. The GPD and GDN replies are
 * only logged. readGMDResponse keeps age, weight, BMI and body fat as raw integers and posts the
 * last three to the handler, divided by ten through the getters.
 */
package com.ericsson.research.bluetooth.omron;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class OmronWeightScale extends OmronBluetoothDevice {
	private static final String TAG = OmronWeightScale.class.getSimpleName();

	public OmronWeightScale(InputStream in, OutputStream out, Handler handler) {
		super(in, out, new Command[] { Command.VER, Command.GPD, Command.GDN,
				Command.GMD, Command.TOK }, 5+8, 7+28, handler);
	}

	@Override
	protected void readGPDResponse(byte[] buffer) {
		int sex = (int)buffer[9];		
		// The year byte counts from 1900, so 90 gives 1990.
		int year = (int)buffer[6] + 1900, month = (int)buffer[7], day = (int)buffer[8];
		
		Log.d(TAG, "User sex: " + (sex==0?"male":"female") + ", birthday: " 
					+ year + "/" + month + "/" + day);
	}

	@Override
	protected void readGDNResponse(byte[] buffer) {
		int nb_of_SInT = buffer[3] << 8 | (buffer[4] & 0xff);
		int nb_of_stored = buffer[5] << 8 | (buffer[6] & 0xff);

		Log.d(TAG, "number of data records not tranferred yet: " 
					+ nb_of_SInT + ", total number of data records: " + nb_of_stored);
	}
	
	private int age, weight, BMI, BFR;

	@Override
	protected void readGMDResponse(byte[] buffer) {
		age = (int)buffer[11];
		Log.d(TAG, "age: " + age);
		
		// weight is byte 12 followed by the upper 4 bits of byte 13
		weight = ((int)buffer[12] & 0xff) << 4 | ((int)buffer[13] & 0xf0) >> 4;
		Log.d(TAG, "weight: " + weight);
		
		// BMI uses the weight layout, byte 15 then the high nibble of byte 16: 0x0E and 0x50 give
		// 229, which getBMI reports as 22.9.
		BMI = ((int)buffer[15] & 0xff) << 4 | ((int)buffer[16] & 0xf0) >> 4;
		Log.d(TAG, "BMI: " + BMI);
		
		// Body fat takes the remaining low nibble of byte 16 plus byte 17, twelve bits in all.
		BFR = ((int)buffer[16] & 0xf) << 8 | ((int)buffer[17]&0xff);
		Log.d(TAG, "BFR: " + BFR);
		
		// send message to main GUI thread
		final Message msg = mHandler.obtainMessage(Constants.MEASUREMENT_RECEIVED);
		
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_TYPE, Constants.DeviceType.WEIGHT_SCALE.name());
		bundle.putString(Constants.DEVICE_ADDRESS, getBluetoothAddress());
		bundle.putFloat(Constants.WeightScaleData.WEIGHT.name(), getWeight());
		bundle.putFloat(Constants.WeightScaleData.BMI.name(), getBMI());
		bundle.putFloat(Constants.WeightScaleData.BODY_FAT.name(), getBFR());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	public int getAge() {
		return age;
	}

	public float getWeight() {
		return ((float)weight) / 10;
	}
	
	public float getBMI() {
		return ((float)BMI) / 10;
	}
	
	public float getBFR() {
		return ((float)BFR) / 10;
	}
}
