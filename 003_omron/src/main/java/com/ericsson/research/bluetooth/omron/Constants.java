/*
 * Shared constants for finding, pairing and reading the supported health devices: the serial-port
 * service id, name prefixes that pick a device type, Handler message codes, Bundle keys, and enums
 * whose constant names double as Bundle keys for measurement values.
 */
package com.ericsson.research.bluetooth.omron;

import com.intel.bluetooth.BlueCoveImpl;

import javax.bluetooth.UUID;

public class Constants {
	/**
	 * The same 16-bit service id as SPP_UTIL_UUID; this form is for the javax.bluetooth API and
	 * the 128-bit one for Android RFCOMM sockets.
	 */
	public static final UUID SPP_UUID = new UUID(0x1101);
	public static final java.util.UUID SPP_UTIL_UUID = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * True on BlueCove's Android port, which alone has BlueCoveImpl.setConfigObject and the btspp
	 * parameter android=true; the plain BlueCove has neither.
	 */
	public static final boolean BLUECOVE_ANDROID = ReflectionHelper.find(BlueCoveImpl.class, "setConfigObject", 2) != null;
	
	/**
	 * Device names are tested against these prefixes with startsWith to decide which device type
	 * they are.
	 */
	public static final String WEIGHT_SCALE_NAME_PREFIX = "HBF";
	public static final String PEDOMETER_NAME_PREFIX = "HHX";
	public static final String BLOOD_PRESSURE_MONITOR_NAME_PREFIX = "HEM";

	public static final int DEVICE_FOUND = 0;
	public static final int DEVICE_NOT_FOUND = 1;
	public static final int MEASUREMENT_RECEIVED = 2;
	public static final int DEVICE_NOT_PAIRED = 3;
	public static final int DEVICE_PAIRED = 4;
	
	public static final String DEVICE_ADDRESS = "DEVICE_ID";
	public static final String DEVICE_NAME = "DEVICE_NAME";
	public static final String DEVICE_TYPE = "DEVICE_TYPE";

	public static enum DeviceType {
		WEIGHT_SCALE,
		BLOOD_PRESSURE_MONITOR,
		PEDOMETER
	};
	
	public static enum WeightScaleData {
    	WEIGHT,
    	BODY_FAT,
    	BMI,
    	BODY_AGE,
    	SKELETAL_MUSCLE,
    	VISCERAL_FAT_LEVEL,
    	RESTLING_METABOLISM
    };
    public static enum BloodPressureMonitorData {
    	SYSTRIC,
    	DIASTRIC,
    	PULSE
    };
    public static enum PedometerData {
    	STEPS,
    	AEROBIC_STEPS,
    	MINUTES,
    	CALORIES,
    	DISTANCE,
    	FAT
    };
    
}
