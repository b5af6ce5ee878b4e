/*
 * Tests Configuration.setRegistry against the application properties a JAD would carry. The class
 * setup stores MicroEdition-IMS-1 properties naming one app id with its class, a framed content
 * type and a core service. Each test then binds the emulator's MIDlet to the platform integration
 * before calling setRegistry. One test checks that registering the app id the JAD names puts it
 * among the local app ids exactly once. The other checks that an app id and class the JAD does not
 * name are refused with IllegalArgumentException.
 */
package com.ericsson.jme.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ericsson.EmulatorContext;
import com.ericsson.jme.ims.platform.integration.EricssonResearchPlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javay.microedition.ims.Configuration;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest
{
	/**
	 * Runs once, before either test, so both tests see these properties.
	 */
	@BeforeClass
	public static void jadConfiguresAnApp() throws Exception
	{
		EmulatorContext.setAppProperty( "MicroEdition-IMS-1-Identity", "com.ericsson.client.Jad,com.ericsson.TicketsClient" );
		EmulatorContext.setAppProperty( "MicroEdition-IMS-1-Framed", "text/plain" );
		EmulatorContext.setAppProperty( "MicroEdition-IMS-1-CoreService-1", "pageMessage,urn%3Aurn-xxx%3Acom.ericsson.client.Jad,," );
	}

	@Test
	public void appIdStoredAndInTheJadIsListedOnce() throws Exception
	{
		( (EricssonResearchPlatformIntegration) PlatformIntegrationHandler.getPlatformIntegration() )
				.setMIDlet( EmulatorContext.midlet() );
		Configuration configuration = Configuration.getConfiguration();
		configuration.setRegistry( "com.ericsson.client.Jad", "com.ericsson.TicketsClient", new String[][] {
				{ "Framed", "text/plain" }, { "CoreService", "pageMessage", "urn%3Aurn-xxx%3Acom.ericsson.client.Jad", "", "" } } );
		List<String> ids = Arrays.asList( configuration.getLocalAppIds() );
		// Counting with Collections.frequency catches a duplicate entry, which a plain contains
		// check would miss; the list's text becomes the failure message.
		assertEquals( ids.toString(), 1, Collections.frequency( ids, "com.ericsson.client.Jad" ) );
	}

	@Test
	public void registryIsSetForTheMidletTheJadNamesOnly() throws Exception
	{
		EmulatorContext.install();
		( (EricssonResearchPlatformIntegration) PlatformIntegrationHandler.getPlatformIntegration() )
				.setMIDlet( EmulatorContext.midlet() );
		// as TicketsClient registers itself
		String[][] properties = { { "Framed", "text/plain" },
				{ "CoreService", "pageMessage", "urn%3Aurn-xxx%3Acom.ericsson.client.TicketsClient", "", "" } };
		Configuration configuration = Configuration.getConfiguration();
		configuration.setRegistry( "com.ericsson.client.TicketsClient", "com.ericsson.TicketsClient", properties );
		try
		{
			// These are the same properties under an app id and class that the properties from the
			// class setup do not name, so this call must throw.
			configuration.setRegistry( "other", "com.ericsson.Other", properties );
			fail( "a class the JAD does not name was registered" );
		}
		catch ( IllegalArgumentException expected )
		{
		}
	}
}
