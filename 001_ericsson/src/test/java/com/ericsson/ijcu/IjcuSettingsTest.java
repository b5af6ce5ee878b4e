package com.ericsson.ijcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ericsson.EmulatorContext;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.research.Configuration;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class IjcuSettingsTest
{
	@Test
	public void userSettingsAreStoredReadBackAndInvalidOnesRefused() throws Exception
	{
		EmulatorContext.install();
		IjcuUserManagement users = IjcuUserManagement.getInstance();
		assertEquals( "sip:127.0.0.1:5081", users.getOutboundProxyURI() );

		users.setOutboundProxyURI( "sip:127.0.0.1:5090" );
		users.setPrivateUserId( "bob@cinema.example" );
		users.setTransport( "udp" );
		assertEquals( "sip:127.0.0.1:5090", users.getOutboundProxyURI() );
		assertEquals( "bob@cinema.example", users.getPrivateUserId() );
		assertEquals( "udp", users.getTransport() );
		assertEquals( "sip:127.0.0.1:5090", PlatformIntegrationHandler.getPlatformIntegration().getImsProxyUri() );
		assertEquals( "udp", Configuration.getProperty( "RRDefaultTrans" ) );

		assertRefused( () -> users.setOutboundProxyURI( "sip:127.0.0.1" ) );
		assertRefused( () -> users.setPrivateUserId( "bob" ) );
		assertRefused( () -> users.setPublicUserId( "bob@cinema.example" ) );
		assertRefused( () -> users.setTransport( "TCP" ) );
		assertRefused( () -> users.setRegistrationExpiration( "0" ) );
		assertEquals( "sip:127.0.0.1:5090", users.getOutboundProxyURI() );
		assertEquals( "udp", users.getTransport() );
	}

	@Test
	public void presenceSettingsAreStored() throws Exception
	{
		EmulatorContext.install();
		IjcuPresenceManagement.setPresRuleAUID( "pres-rules" );
		IjcuPresenceManagement.setPresentityListTag( "buddies" );
		assertEquals( "pres-rules", new String( RecordStore.openRecordStore( "Pres-rule-AUID", false ).getRecord( 1 ) ) );
		assertEquals( "buddies", new String( RecordStore.openRecordStore( "Presentity-listTag", false ).getRecord( 1 ) ) );
	}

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
