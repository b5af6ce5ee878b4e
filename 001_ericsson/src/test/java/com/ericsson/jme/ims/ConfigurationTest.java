package com.ericsson.jme.ims;

import static org.junit.Assert.fail;

import com.ericsson.EmulatorContext;
import com.ericsson.jme.ims.platform.integration.EricssonResearchPlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;

import javay.microedition.ims.Configuration;

import org.junit.Test;

public class ConfigurationTest
{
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
			configuration.setRegistry( "other", "com.ericsson.Other", properties );
			fail( "a class the JAD does not name was registered" );
		}
		catch ( IllegalArgumentException expected )
		{
		}
	}
}
