/*
 * Checks on the emulator context that each RmsManager.writeValue call adds one record to the store
 * named by the key, with non-ASCII text read back intact.
 */
package com.ericsson.research.rms;

import static org.junit.Assert.assertEquals;

import com.ericsson.EmulatorContext;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RmsManagerTest
{
	@Test
	public void writeValueAppendsARecordToTheKeysStore() throws Exception
	{
		EmulatorContext.install();
		RmsManager.writeValue( "RmsManagerTest", "první" );
		RmsManager.writeValue( "RmsManagerTest", "second" );
		RecordStore rs = RecordStore.openRecordStore( "RmsManagerTest", false );
		assertEquals( 2, rs.getNumRecords() );
		// Record ids start at 1, so the two writes are ids 1 and 2 in write order.
		assertEquals( "první", new String( rs.getRecord( 1 ) ) );
		assertEquals( "second", new String( rs.getRecord( 2 ) ) );
	}
}
