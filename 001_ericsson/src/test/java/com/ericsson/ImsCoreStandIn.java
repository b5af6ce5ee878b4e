package com.ericsson;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The IMS core stand-in hosting TicketsServlet on 127.0.0.1, on the tests' MariaDB (db.port), run in a
 * class loader of its own: 001 and 002 each have a com.ericsson.XmlProcess.
 */
public final class ImsCoreStandIn
{
	private static Object core;
	private static ClassLoader loader;

	/** Starts the stand-in with the account alice@cinema.example / secret; returns its port. */
	public static int start() throws Exception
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
		loader = new URLClassLoader( server.toArray( new URL[0] ), ClassLoader.getPlatformClassLoader() );
		Class.forName( "org.mariadb.jdbc.Driver", true, loader ); // registers the driver that loader's servlet sees
		MySqlProcess.setPORT( System.getProperty( "db.port", "3307" ) );
		loader.loadClass( "com.ericsson.MySqlProcess" ).getMethod( "setPORT", String.class )
				.invoke( null, System.getProperty( "db.port", "3307" ) );
		// the stand-in's threads inherit it: javax.mail finds its handlers through it
		Thread.currentThread().setContextClassLoader( loader );
		core = loader.loadClass( "imscore.ImsCore" ).getConstructor( int.class, String.class, String.class, String[].class )
				.newInstance( port, "com.ericsson.TicketsServlet", "cinema.example",
						new String[] { "sip:alice@cinema.example,alice@cinema.example,cinema.example,secret" } );
		Thread.currentThread().setContextClassLoader( ClassLoader.getSystemClassLoader() );
		return port;
	}

	public static void stop() throws Exception
	{
		core.getClass().getMethod( "stop" ).invoke( core );
	}

	/** Points the servlet's mail at the SMTP server on that port of 127.0.0.1. */
	public static void mailTo( int port ) throws Exception
	{
		Class<?> mail = loader.loadClass( "com.ericsson.EmailProcess" );
		mail.getMethod( "setSMTP", String.class ).invoke( null, "127.0.0.1" );
		mail.getMethod( "setPORT", String.class ).invoke( null, String.valueOf( port ) );
	}

	/** Whether the stand-in binds that public id to a Contact. */
	public static boolean registered( String publicId ) throws Exception
	{
		Field contacts = core.getClass().getDeclaredField( "contacts" );
		contacts.setAccessible( true );
		return ( (Map<?, ?>) contacts.get( core ) ).containsKey( publicId );
	}

	/** Empties the film tables and shows the film Kolja tomorrow. */
	public static void showKoljaTomorrow() throws Exception
	{
		MySqlProcess db = new MySqlProcess();
		db.executeUpdate( "DELETE FROM film" );
		db.executeUpdate( "DELETE FROM promitani" );
		db.executeUpdate( "INSERT INTO film VALUES (7, 'Kolja', 'drama', 'CZ', '01:45:00', 'J. Svěrák', 'Z. Svěrák', 'kolja.3gp')" );
		db.executeUpdate( "INSERT INTO promitani VALUES (1, CURRENT_DATE + INTERVAL 1 DAY, 'pátek', '20:00:00', 7, 1, 1)" );
		db.closedConnencton();
	}
}
