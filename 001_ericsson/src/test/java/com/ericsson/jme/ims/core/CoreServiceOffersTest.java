/*
 * Runs two clients against an ImsCore on a free local port: alice as a Party in this JVM, and bob
 * as a Party in a child java process on the same class path. A reader thread puts each line bob
 * prints into the bob queue, and a line written to his input sets how he answers the next
 * invitation. Alice's listener callbacks go into alice.events. Each test drives alice's
 * CoreService (sessions, media, capabilities, references, publication and subscription) and uses
 * await to take the expected events from either queue in any order. Both queues are cleared before
 * each test, so leftovers from one test cannot satisfy the next.
 */
package com.ericsson.jme.ims.core;

import static com.ericsson.jme.ims.core.Party.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.ericsson.jme.ims.core.media.BasicReliableMediaImpl;
import com.ericsson.jme.ims.core.media.BasicUnreliableMediaImpl;
import com.ericsson.jme.ims.core.media.FramedMediaImpl;
import com.ericsson.jme.ims.core.media.MediaImpl;
import com.ericsson.jme.ims.util.media.MsrpSenderTask;

import javax.servlet.sip.SipServlet;

import imscore.ImsCore;

import org.microemu.cldc.file.FileSystem;

import javay.microedition.ims.core.media.Media;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CoreService offers between alice (this JVM) and bob (a second process) through the IMS core
 * stand-in on 127.0.0.1.
 */
public class CoreServiceOffersTest
{
	/** The stand-in hosts a servlet; these tests send nothing to its domain. */
	public static class NoServlet extends SipServlet
	{
	}

	/**
	 * Kept so stop can shut the core down after the class.
	 */
	static ImsCore core;
	/**
	 * Bob's process, destroyed after the class.
	 */
	static Process peer;
	/**
	 * Bob's standard input; autoflush sends each answer line at once.
	 */
	static PrintStream toBob;
	/**
	 * Shared between the reader thread that fills it and the tests that await on it.
	 */
	static final BlockingQueue<String> bob = new LinkedBlockingQueue<String>();
	static Party alice;

	@BeforeClass
	public static void start() throws Exception
	{
		// Binding port 0 lets the system pick a free port; the socket is closed again so that the
		// core can bind that port.
		ServerSocket free = new ServerSocket( 0 );
		int port = free.getLocalPort();
		free.close();
		core = new ImsCore( port, NoServlet.class.getName(), "tickets.example",
				"sip:alice@cinema.example,alice@cinema.example,cinema.example,alice",
				"sip:bob@cinema.example,bob@cinema.example,cinema.example,bob" );
		// Starts Party.main in the same Java installation and class path, with the port and the
		// user name as arguments; bob's errors go to this process's stderr, and his output is read
		// below.
		peer = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty( "java.class.path" ), Party.class.getName(), "" + port, "bob" )
				.redirectError( ProcessBuilder.Redirect.INHERIT ).start();
		toBob = new PrintStream( peer.getOutputStream(), true );
		final BufferedReader out = new BufferedReader( new InputStreamReader( peer.getInputStream() ) );
		// The thread ends when bob's output reaches end of stream; a read error also ends it
		// quietly.
		new Thread()
		{
			public void run()
			{
				try
				{
					for ( String line; ( line = out.readLine() ) != null; )
						bob.add( line );
				}
				catch ( Exception e )
				{
				}
			}
		}.start();
		// Bob must be registered before any test invites him, so this waits for his first line
		// before alice registers.
		await( bob, "registered" );
		// false makes alice's events go to her queue rather than to standard output.
		alice = new Party( false ).register( port, "alice" );
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Either field may still be null if start failed part way.
		if ( peer != null )
			peer.destroy();
		if ( core != null )
			core.stop();
	}

	@Before
	public void clear()
	{
		bob.clear();
		alice.events.clear();
	}

	/** Starts a session with one media of the type, bob answering as told; returns the media. */
	static MediaImpl start( SessionImpl session, String answer, String type ) throws Exception
	{
		// Party.main stores the answer before it prints the confirming line, so once this await
		// returns, the next invitation bob gets uses that answer.
		toBob.println( answer );
		await( bob, "answer " + answer );
		// The listener is set before the session starts, so alice's sessionStarted or
		// sessionStartFailed is not missed.
		session.setListener( alice );
		MediaImpl media = (MediaImpl) session.createMedia( type, Media.DIRECTION_SEND_RECEIVE );
		// The Basic media get the octet-stream content type that Party's registry lists under
		// Basic; alice listens on the unreliable and framed media herself.
		if ( media instanceof BasicUnreliableMediaImpl )
		{
			( (BasicUnreliableMediaImpl) media ).setContentType( "application/octet-stream" );
			( (BasicUnreliableMediaImpl) media ).setListener( alice );
		}
		if ( media instanceof FramedMediaImpl )
			( (FramedMediaImpl) media ).setListener( alice );
		if ( media instanceof BasicReliableMediaImpl )
			( (BasicReliableMediaImpl) media ).setContentType( "application/octet-stream" );
		session.start();
		return media;
	}

	/**
	 * Each call gives a new session from alice to bob; the from argument is null.
	 */
	static SessionImpl session() throws Exception
	{
		return (SessionImpl) alice.service.createSession( null, "sip:bob@cinema.example" );
	}

	@Test
	public void sessionIsStartedUpdatedAndTerminatedOrRejectedOrCancelled() throws Exception
	{
		SessionImpl session = session();
		MediaImpl media = start( session, "accept", "BasicUnreliableMedia" );
		await( bob, "sessionInvitationReceived" );
		await( alice.events, "sessionStarted" );
		await( bob, "sessionStarted" );
		// The direction change and update send a new offer; bob's Party accepts every update,
		// which gives alice sessionUpdated.
		media.setDirection( Media.DIRECTION_SEND );
		session.update();
		await( bob, "sessionUpdateReceived" );
		await( alice.events, "sessionUpdated" );
		session.terminate();
		await( alice.events, "sessionTerminated" );
		await( bob, "sessionTerminated" );

		start( session(), "reject", "BasicUnreliableMedia" );
		await( alice.events, "sessionStartFailed" );

		session = session();
		// With "wait", bob's Party neither accepts nor rejects, so the terminate below ends a
		// session that is still being set up.
		start( session, "wait", "BasicUnreliableMedia" );
		await( bob, "sessionInvitationReceived" );
		session.terminate();
		await( alice.events, "sessionTerminated" );
		await( bob, "sessionTerminated" );
	}

	@Test
	public void capabilitiesAreQueriedFromTheOtherClient() throws Exception
	{
		CapabilitiesImpl capabilities = (CapabilitiesImpl) alice.service.createCapabilities( null, "sip:bob@cinema.example" );
		capabilities.setListener( alice );
		capabilities.queryCapabilities( false );
		await( alice.events, "capabilityQueryDelivered" );
		// The app id asked about is the one bob registered in Party.register.
		assertTrue( capabilities.hasCapabilities( "com.ericsson.client.TicketsClient" ) );
	}

	@Test
	public void referenceIsAcceptedNotifiedAndTerminated() throws Exception
	{
		// Bob's Party accepts the reference, invites alice and ties that session to the reference,
		// so alice gets notifies and the reference's end. Her own Party accepts the invitation
		// with its default answer and stores the session in alice.session, which this test then
		// terminates.
		ReferenceImpl reference = (ReferenceImpl) alice.service.createReference( null, "sip:bob@cinema.example",
				"sip:alice@cinema.example", "INVITE" );
		reference.setListener( alice );
		reference.refer();
		await( bob, "referenceReceived sip:alice@cinema.example" );
		await( alice.events, "referenceNotify" );
		await( alice.events, "referenceTerminated" );
		await( alice.events, "sessionStarted" );
		alice.session.terminate();
		await( bob, "sessionTerminated" );
	}

	@Test
	public void basicUnreliableMediaCarriesDatagramsBothWays() throws Exception
	{
		SessionImpl session = session();
		BasicUnreliableMediaImpl media = (BasicUnreliableMediaImpl) start( session, "accept", "BasicUnreliableMedia" );
		await( alice.events, "sessionStarted" );
		// Bob's process echoes each datagram it receives, so alice gets "ping" back as well.
		media.send( "ping".getBytes() );
		await( bob, "contentReceived ping" );
		await( alice.events, "contentReceived ping" );
		session.terminate();
		await( bob, "sessionTerminated" );
	}

	@Test
	public void basicUnreliableMediaSendsBeforePreprocessingOpenedItsConnection() throws Exception
	{
		// No session is set up here: a local datagram socket plays the remote end, and the media
		// is made active by hand before any preprocessing.
		DatagramSocket peer = new DatagramSocket();
		peer.setSoTimeout( 5000 );
		BasicUnreliableMediaImpl media = new BasicUnreliableMediaImpl( "127.0.0.1", Media.DIRECTION_SEND_RECEIVE );
		media.setRemoteUrl( "127.0.0.1:" + peer.getLocalPort() );
		media.setState( Media.STATE_ACTIVE );
		media.send( "ping".getBytes() );
		// The buffer holds exactly the four bytes of "ping", so the string comparison sees no
		// padding.
		DatagramPacket packet = new DatagramPacket( new byte[4], 4 );
		peer.receive( packet );
		assertEquals( "ping", new String( packet.getData() ) );
		media.postprocessMedia();
		peer.close();
	}

	/**
	 * readFully would block for ever if the echo never came, so the timeout bounds the test.
	 */
	@Test( timeout = 30000 )
	public void basicReliableMediaStreamsBytesThereAndBack() throws Exception
	{
		SessionImpl session = session();
		BasicReliableMediaImpl media = (BasicReliableMediaImpl) start( session, "accept", "BasicReliableMedia" );
		await( alice.events, "sessionStarted" );
		// Bob's Party starts an echo thread on the reliable media at sessionStarted; flush pushes
		// the four bytes out so they come back.
		media.getOutputStream().write( "ping".getBytes() );
		media.getOutputStream().flush();
		byte[] back = new byte[4];
		new DataInputStream( media.getInputStream() ).readFully( back );
		assertEquals( "ping", new String( back ) );
		session.terminate();
		await( bob, "sessionTerminated" );
	}

	@Test
	public void framedMediaStopsItsSenderWhenTheSessionEnds() throws Exception
	{
		SessionImpl session = session();
		start( session, "accept", "FramedMedia" );
		await( alice.events, "sessionStarted" );
		session.terminate();
		await( bob, "sessionTerminated" );
		// Looks through all live threads; each MsrpSenderTask still present must end within five
		// seconds after the session ended.
		for ( Thread thread : Thread.getAllStackTraces().keySet() )
			if ( thread instanceof MsrpSenderTask )
			{
				thread.join( 5000 );
				assertFalse( thread.isAlive() );
			}
	}

	@Test
	public void framedMediaSendsBytesAndAFileOverMsrp() throws Exception
	{
		SessionImpl session = session();
		FramedMediaImpl media = (FramedMediaImpl) start( session, "accept", "FramedMedia" );
		await( alice.events, "sessionStarted" );
		media.sendBytes( "hello".getBytes(), "text/plain", null );
		await( bob, "contentReceived hello" );
		await( alice.events, "deliverySuccess" );
		// a file in MicroEmulator's file system: root "root" under fsRoot
		File root = new File( Files.createTempDirectory( "fs" ).toFile(), "root" );
		root.mkdir();
		Files.write( new File( root, "hello.txt" ).toPath(), "file hello".getBytes() );
		new FileSystem().registerImplementation( Collections.singletonMap( "fsRoot", root.getParent() ) );
		media.sendFile( "file:///root/hello.txt", "text/plain", null );
		await( bob, "contentReceived file hello" );
		await( alice.events, "deliverySuccess" );
		session.terminate();
		await( bob, "sessionTerminated" );
	}

	@Test
	public void framedMediaDeliversATextWithADashRunWhole() throws Exception
	{
		SessionImpl session = session();
		FramedMediaImpl media = (FramedMediaImpl) start( session, "accept", "FramedMedia" );
		await( alice.events, "sessionStarted" );
		// MSRP also uses a run of dashes in its end-line, so this body checks that bob gets the
		// whole text, dashes included.
		media.sendBytes( "Total -------- $12".getBytes(), "text/plain", null );
		await( bob, "contentReceived Total -------- $12" );
		session.terminate();
		await( bob, "sessionTerminated" );
	}

	@Test
	public void publishedStateReachesTheSubscriberUntilUnsubscribed() throws Exception
	{
		// Alice publishes her own presence and then subscribes to herself, so the NOTIFY carries
		// the published body <open/>.
		PublicationImpl publication = (PublicationImpl) alice.service.createPublication( null, null, "presence" );
		publication.setListener( alice );
		publication.publish( "<open/>".getBytes(), "application/pidf+xml" );
		await( alice.events, "publicationDelivered" );
		SubscriptionImpl subscription = (SubscriptionImpl) alice.service.createSubscription( null,
				"sip:alice@cinema.example", "presence" );
		subscription.setListener( alice );
		subscription.subscribe();
		await( alice.events, "subscriptionStarted" );
		await( alice.events, "subscriptionNotify <open/>" );
		publication.unpublish();
		await( alice.events, "publicationTerminated" );
		subscription.unsubscribe();
		await( alice.events, "subscriptionTerminated" );
	}

	@Test
	public void subscriptionStartsAgainAfterUnsubscribe() throws Exception
	{
		// bob's presence, which no test publishes: each NOTIFY comes without a body
		SubscriptionImpl subscription = (SubscriptionImpl) alice.service.createSubscription( null,
				"sip:bob@cinema.example", "presence" );
		subscription.setListener( alice );
		subscription.subscribe();
		await( alice.events, "subscriptionStarted" );
		// The trailing space is what Party records for a NOTIFY without a body.
		await( alice.events, "subscriptionNotify " );
		subscription.unsubscribe();
		await( alice.events, "subscriptionTerminated" );
		// The same subscription object is subscribed again after unsubscribe and must reach the
		// active state.
		subscription.subscribe();
		await( alice.events, "subscriptionStarted" );
		assertEquals( SubscriptionImpl.STATE_ACTIVE, subscription.getState() );
	}
}
