package com.ericsson.jme.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.EmulatorContext;
import com.ericsson.MySqlProcess;
import com.ericsson.ijcu.IjcuUserManagement;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TicketsClient's IMS jobs against the IMS core stand-in hosting TicketsServlet (MariaDB: db.port), which
 * runs in a class loader of its own: 001 and 002 each have a com.ericsson.XmlProcess.
 */
public class CoreServiceTest
{
	private static final String URL = "imscore://com.ericsson.client.TicketsClient;serviceId=pageMessage";
	private static Object core;

	@BeforeClass
	public static void startCore() throws Exception
	{
		int port;
		try ( ServerSocket socket = new ServerSocket( 0 ) )
		{
			port = socket.getLocalPort();
		}
		System.setProperty( "tickets.cscf", "127.0.0.1:" + port );
		List<URL> server = new ArrayList<>();
		for ( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
		{
			if ( !entry.contains( "001_ericsson" ) )
			{
				server.add( new File( entry ).toURI().toURL() );
			}
		}
		ClassLoader loader = new URLClassLoader( server.toArray( new URL[0] ), ClassLoader.getPlatformClassLoader() );
		Class.forName( "org.mariadb.jdbc.Driver", true, loader ); // registers the driver that loader's servlet sees
		MySqlProcess.setPORT( System.getProperty( "db.port", "3307" ) );
		loader.loadClass( "com.ericsson.MySqlProcess" ).getMethod( "setPORT", String.class )
				.invoke( null, System.getProperty( "db.port", "3307" ) );
		core = loader.loadClass( "imscore.ImsCore" ).getConstructor( int.class, String.class, String.class, String[].class )
				.newInstance( port, "com.ericsson.TicketsServlet", "cinema.example",
						new String[] { "sip:alice@cinema.example,alice@cinema.example,cinema.example,secret" } );
		EmulatorContext.install();
		// as TicketsClient's RegisterThread sets up the user and its registry
		IjcuUserManagement users = IjcuUserManagement.getInstance();
		users.setDomainURI( "sip:cinema.example" );
		users.setOutboundProxyURI( "sip:127.0.0.1:" + port );
		users.setPublicUserId( "sip:alice@cinema.example" );
		users.setRealm( "cinema.example" );
		users.setPrivateUserId( "alice@cinema.example" );
		users.setPassword( "secret" );
		users.setTransport( "tcp" );
		users.setPlatform( EmulatorContext.midlet() );
		Configuration.getConfiguration().setRegistry( "com.ericsson.client.TicketsClient", "com.ericsson.TicketsClient",
				new String[][] { { "Framed", "text/plain" },
						{ "CoreService", "pageMessage", "urn%3Aurn-xxx%3Acom.ericsson.client.TicketsClient", "", "" } } );
	}

	@AfterClass
	public static void stopCore() throws Exception
	{
		core.getClass().getMethod( "stop" ).invoke( core );
	}

	@Test
	public void openRegistersAndCloseDeregisters() throws Exception
	{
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
		assertTrue( ConnectionState.getConnectionState().isConnected() );
		service.close();
		assertEquals( "disconnected", states.poll( 10, TimeUnit.SECONDS ) );
		assertFalse( ConnectionState.getConnectionState().isConnected() );
		ConnectionState.getConnectionState().setListener( null );
	}

	@Test
	public void pageMessageToTheServletIsAnsweredByAReplyMessage() throws Exception
	{
		MySqlProcess db = new MySqlProcess();
		db.executeUpdate( "DELETE FROM film" );
		db.executeUpdate( "DELETE FROM promitani" );
		db.executeUpdate( "INSERT INTO film VALUES (7, 'Kolja', 'drama', 'CZ', '01:45:00', 'J. Svěrák', 'Z. Svěrák', 'kolja.3gp')" );
		db.executeUpdate( "INSERT INTO promitani VALUES (1, CURRENT_DATE + INTERVAL 1 DAY, 'pátek', '20:00:00', 7, 1, 1)" );
		db.closedConnencton();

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
			service.createPageMessage( "sip:alice@cinema.example", "sip:choiceFilm@cinema.example" )
					.send( "choiceFilm".getBytes(), "text/plain" );
			PageMessage reply = replies.poll( 10, TimeUnit.SECONDS );
			assertEquals( "sip:choiceFilm@cinema.example", reply.getRemoteUserId() );
			String xml = new String( reply.getContent(), "windows-1250" );
			assertTrue( xml, xml.contains( "<Film>" ) && xml.contains( "Kolja" ) && xml.contains( "Svěrák" ) );
		}
		finally
		{
			service.close();
		}
	}
}
