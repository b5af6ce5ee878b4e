/*
 * Checks that each IjcuUserManagement setter throws IllegalArgumentException for the value it is
 * given, and that the refused sets leave the earlier outbound proxy and the lower-case transport
 * in place.
 */
package com.ericsson.ijcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ericsson.EmulatorContext;

import org.junit.Test;

public class IjcuSettingsTest
{
	@Test
	public void invalidUserSettingsAreRefused() throws Exception
	{
		EmulatorContext.install();
		IjcuUserManagement users = IjcuUserManagement.getInstance();
		assertRefused( () -> users.setOutboundProxyURI( "sip:127.0.0.1" ) );
		assertRefused( () -> users.setPrivateUserId( "bob" ) );
		assertRefused( () -> users.setPublicUserId( "bob@cinema.example" ) );
		assertRefused( () -> users.setTransport( "TCP" ) );
		assertRefused( () -> users.setRegistrationExpiration( "0" ) );
		assertEquals( "sip:127.0.0.1:5081", users.getOutboundProxyURI() );
		assertEquals( "tcp", users.getTransport() );
	}

	/**
	 * A setter that returns normally ends in fail, whose AssertionError is not caught; any
	 * exception other than IllegalArgumentException propagates and fails the test too.
	 */
	private static void assertRefused( Runnable setter )
	{
		try
		{
			setter.run();
			fail( "accepted" );
		}
		catch ( IllegalArgumentException expected )
		{
		}
	}
}
