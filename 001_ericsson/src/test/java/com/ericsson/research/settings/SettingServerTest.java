/*
 * Exercises the SettingServer singleton on the emulator. A second setting with the same
 * identification replaces the first, and deleting by identification removes it. Each change
 * reaches observers as an event, which the test collects on a queue and drains with a time limit.
 */
package com.ericsson.research.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.EmulatorContext;
import com.ericsson.research.util.IObserver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SettingServerTest
{
	@Test
	public void settingsAreReplacedByIdDeletedAndReportedToObservers() throws Exception
	{
		EmulatorContext.install();
		// A blocking queue with timed polls lets the test wait for events whether the observer is
		// called on this thread or on another.
		final LinkedBlockingQueue events = new LinkedBlockingQueue();
		SettingServer server = SettingServer.getInstance();
		server.init( "SettingServerTest" );
		server.addObserver( new IObserver() {
			public void update( Object o, Object event ) {
				events.add( event );
			}
		} );

		server.addSetting( new Setting( ImsSettingIdentification.PROXY_URI, "sip:127.0.0.1:5081" ) );
		server.addSetting( new Setting( ImsSettingIdentification.PROXY_URI, "sip:127.0.0.1:5090" ) );
		server.addSetting( new Setting( ImsSettingIdentification.NAME, "alice" ) );
		assertEquals( 2, server.getNrOfSettings() );
		assertEquals( "sip:127.0.0.1:5090", server.getSetting( ImsSettingIdentification.PROXY_URI ).getValue() );

		// Deletion matches by identification alone, which the empty value here shows.
		server.deleteSetting( new Setting( ImsSettingIdentification.PROXY_URI, "" ) );
		assertNull( server.getSetting( ImsSettingIdentification.PROXY_URI ) );
		assertEquals( 1, server.getNrOfSettings() );

		// added, deleted (replacing), added, added, deleted
		int added = 0, deleted = 0;
		for ( int i = 0; i < 5; i++ )
		{
			Object event = events.poll( 5, TimeUnit.SECONDS );
			assertTrue( "event " + i, event instanceof SettingEvent );
			if ( event instanceof SettingAddedEvent ) added++;
			if ( event instanceof SettingDeletedEvent ) deleted++;
		}
		assertEquals( 3, added );
		assertEquals( 2, deleted );
		// Removes the store so a later run starts with no saved settings.
		server.deleteStorage();
	}
}
