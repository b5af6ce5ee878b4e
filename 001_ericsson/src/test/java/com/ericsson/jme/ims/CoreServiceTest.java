/*
 * Exercises the CoreService that Connector opens for an imscore URL, against the IMS core that
 * ImsCoreStandIn runs for the whole class. The class setup signs alice in on the core's port and
 * writes the TicketsClient registry. Each test then opens the service and watches a listener, a
 * response or a count of sent requests. The connection state listener, the password and System.out
 * are changed by some tests and put back at their end, so later tests see the defaults.
 */
package com.ericsson.jme.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.EmulatorContext;
import com.ericsson.ImsCoreStandIn;
import com.ericsson.ijcu.IjcuUserManagement;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javay.microedition.ims.Configuration;
import javay.microedition.ims.ConnectionState;
import javay.microedition.ims.ConnectionStateListener;
import javay.microedition.ims.core.CoreService;
import javay.microedition.ims.core.CoreServiceListener;
import javay.microedition.ims.core.Message;
import javay.microedition.ims.core.PageMessage;
import javay.microedition.ims.core.Reference;
import javay.microedition.ims.core.Session;
import javay.microedition.io.Connector;
import javay.microedition.sip.SipClientConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TicketsClient's IMS jobs against the IMS core stand-in hosting TicketsServlet. */
public class CoreServiceTest
{
	/**
	 * The host part is the app id registered in startCore, and serviceId is the core service id
	 * given in that registry.
	 */
	private static final String URL = "imscore://com.ericsson.client.TicketsClient;serviceId=pageMessage";

	@BeforeClass
	public static void startCore() throws Exception
	{
		// start returns the port the core listens on; signIn needs it before the registry is
		// written and before any open.
		int port = ImsCoreStandIn.start();
		// as TicketsClient's RegisterThread sets up the user and its registry
		EmulatorContext.signIn( port, "alice", "secret" );
		Configuration.getConfiguration().setRegistry( "com.ericsson.client.TicketsClient", "com.ericsson.TicketsClient",
				new String[][] { { "Framed", "text/plain" },
						{ "CoreService", "pageMessage", "urn%3Aurn-xxx%3Acom.ericsson.client.TicketsClient", "", "" } } );
	}

	@AfterClass
	public static void stopCore() throws Exception
	{
		ImsCoreStandIn.stop();
	}

	@Test
	public void openRegistersAndCloseDeregisters() throws Exception
	{
		// The callbacks arrive on other threads, so they go through a blocking queue, and each
		// poll waits at most ten seconds.
		BlockingQueue<String> states = new LinkedBlockingQueue<>();
		ConnectionState.getConnectionState().setListener( new ConnectionStateListener()
		{
			public void imsConnected()
			{
				states.add( "connected" );
			}

			public void imsDisconnected()
			{
				states.add( "disconnected" );
			}
		} );
		CoreService service = (CoreService) Connector.open( URL );
		assertEquals( "connected", states.poll( 10, TimeUnit.SECONDS ) );
		service.close();
		assertEquals( "disconnected", states.poll( 10, TimeUnit.SECONDS ) );
		// Clears the listener so that later tests' opens and closes do not add states to a queue
		// nobody reads.
		ConnectionState.getConnectionState().setListener( null );
	}

	@Test
	public void wrongPasswordFailsTheOpenWithOneAnsweredChallengePerRegister() throws Exception
	{
		// Keeps the real stream so that the finally block can put it back.
		PrintStream out = System.out;
		AtomicInteger registers = new AtomicInteger();
		// the SIP stack prints each request its transport sends
		System.setOut( new PrintStream( out, true )
		{
			public void println( String line )
			{
				if ( line.contains( "Transport is sending Request [REGISTER" ) )
					registers.incrementAndGet();
				super.println( line );
			}
		} );
		IjcuUserManagement.getInstance().setPassword( "wrong" );
		try
		{
			Connector.open( URL );
			fail( "registered with a wrong password" );
		}
		catch ( IOException expected )
		{
		}
		finally
		{
			// Restored even when the open unexpectedly succeeds, so the later tests register with
			// the right password.
			IjcuUserManagement.getInstance().setPassword( "secret" );
			System.setOut( out );
		}
		// ServiceManager tries three times, each REGISTER retried once with the credentials
		assertEquals( 6, registers.get() );
	}

	@Test
	public void closingOneOfTwoServicesOfAUserKeepsTheOtherReceiving() throws Exception
	{
		// Registers a second app id for the same signed-in user, with the properties read back
		// from TicketsClient's registry, so both services belong to alice.
		Configuration.getConfiguration().setRegistry( "com.ericsson.client.Other", "com.ericsson.TicketsClient",
				ConfigurationImpl.getInstance().getRegistry( "com.ericsson.client.TicketsClient" ) );
		CoreService other = (CoreService) Connector.open( "imscore://com.ericsson.client.Other;serviceId=pageMessage" );
		CoreService service = (CoreService) Connector.open( URL );
		try
		{
			// Closing one service must leave the other able to receive. A MESSAGE sent straight to
			// the remaining service's notifier port over TCP must still get a 200 response.
			other.close();
			SipClientConnection c = (SipClientConnection) Connector.open( "sip:alice@127.0.0.1:"
					+ ( (ServiceImpl) service ).getConnectionNotifier().getLocalPort() + ";transport=tcp" );
			c.initRequest( "MESSAGE", null );
			c.send();
			// receive waits up to 5000 ms for a response and returns false if none came.
			assertTrue( c.receive( 5000 ) );
			assertEquals( 200, c.getStatusCode() );
		}
		finally
		{
			service.close();
		}
	}

	@Test
	public void pageMessageToTheServletIsAnsweredByAReplyMessage() throws Exception
	{
		ImsCoreStandIn.showKoljaTomorrow();

		BlockingQueue<PageMessage> replies = new LinkedBlockingQueue<>();
		CoreService service = (CoreService) Connector.open( URL );
		service.setListener( new CoreServiceListener()
		{
			public void pageMessageReceived( CoreService s, PageMessage message )
			{
				replies.add( message );
			}

			public void referenceReceived( CoreService s, Reference reference )
			{
			}

			public void serviceClosed( CoreService s )
			{
			}

			public void sessionInvitationReceived( CoreService s, Session session )
			{
			}

			public void unsolicitedNotifyReceived( CoreService s, Message notify )
			{
			}
		} );
		try
		{
			// Sends the text choiceFilm from alice to the choiceFilm user; the reply comes later
			// through pageMessageReceived, not as a return value.
			service.createPageMessage( "sip:alice@cinema.example", "sip:choiceFilm@cinema.example" )
					.send( "choiceFilm".getBytes(), "text/plain" );
			PageMessage reply = replies.poll( 10, TimeUnit.SECONDS );
			assertEquals( "sip:choiceFilm@cinema.example", reply.getRemoteUserId() );
			// Decoded as windows-1250, so the non-ASCII letters in the asserted name compare
			// equal.
			String xml = new String( reply.getContent(), "windows-1250" );
			assertTrue( xml, xml.contains( "<Film>" ) && xml.contains( "Kolja" ) && xml.contains( "Svěrák" ) );
		}
		finally
		{
			service.close();
		}
	}
}
