/*
 * Appends a value as a record to an RMS store named by the key, creating the store if needed.
 */
package com.ericsson.research.rms;

import javax.microedition.rms.RecordStore;

/**
 * Class with functionality to write to the RMS.
 */
public class RmsManager {
	
	public static void writeValue(String key, String value) {
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(key, true);
			byte data[] = value.getBytes();
			// Each call adds a new record, so repeated writes keep the older values.
			rs.addRecord(data, 0, data.length);
		}catch(Exception e){
			e.printStackTrace(); 
		}finally{
			if(rs != null){
				try{
					rs.closeRecordStore();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
