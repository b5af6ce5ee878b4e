/*
 * A client that registers through Connector and implements each core listener interface, turning
 * each callback it reports into a named event. With print false, the events go to the events
 * queue, which await reads; with print true, as in main, they go to standard output for the parent
 * process. The printing instance also echoes reliable and unreliable media content back. The
 * answer field sets the reply to an invitation: "accept", "reject", or any other text to leave the
 * invitation pending. On a reference, it accepts, invites the refer target and ties the new
 * session to the reference.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.EmulatorContext;
import com.ericsson.jme.ims.core.media.BasicReliableMediaImpl;
import com.ericsson.jme.ims.core.media.BasicUnreliableMediaImpl;
import com.ericsson.jme.ims.core.media.FramedMediaImpl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javay.microedition.ims.Configuration;
import javay.microedition.ims.core.*;
import javay.microedition.ims.core.media.*;
import javay.microedition.io.Connector;

/**
 * A registered client of the tests, running the platform as TicketsClient does: in the test's JVM,
 * or as the second party in its own process (main), which answers what it receives and prints
 * each event on a line; a line on its input sets how it answers the next invitation, which it confirms.
 */
public class Party implements CoreServiceListener, SessionListener, ReferenceListener, CapabilitiesListener,
		FramedMediaListener, BasicUnreliableMediaListener, PublicationListener, SubscriptionListener
{
	/**
	 * Filled only when print is false.
	 */
	public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Set by register; null until then.
	 */
	public CoreService service;
	/** the session last invited to or from */
	public SessionImpl session;
	/**
	 * Volatile because main's reading thread writes it, while sessionInvitationReceived reads it
	 * on the platform's callback thread.
	 */
	volatile String answer = "accept";
	/**
	 * Chooses standard output (the child process) or the events queue (the test's JVM) for every
	 * event.
	 */
	private final boolean print;

	Party( boolean print )
	{
		this.print = print;
	}

	/** Registers user@cinema.example (password: the user name) through the stand-in on 127.0.0.1:port. */
	Party register( int port, String user ) throws Exception
	{
		EmulatorContext.signIn( port, user, user );
		// The registry lists framed text, basic octet-stream and presence events, which the media
		// and event tests use, and the "test" core service that the open URL below names.
		Configuration.getConfiguration().setRegistry( "com.ericsson.client.TicketsClient", "com.ericsson.TicketsClient",
				new String[][] { { "Framed", "text/plain" }, { "Basic", "application/octet-stream" }, { "Event", "presence" },
						{ "CoreService", "test", "urn%3Aurn-xxx%3Acom.ericsson.client.TicketsClient", "", "" } } );
		service = (CoreService) Connector.open( "imscore://com.ericsson.client.TicketsClient;serviceId=test" );
		service.setListener( this );
		return this;
	}

	public static void main( String[] args ) throws Exception
	{
		// args[0] is the core's port and args[1] the user name.
		Party party = new Party( true ).register( Integer.parseInt( args[0] ), args[1] );
		// Printed only after the open returns, so the parent's await on it means bob is
		// registered.
		party.event( "registered" );
		BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
		for ( String line; ( line = in.readLine() ) != null; )
		{
			// Stored before the confirmation is printed, so a parent that has seen the
			// confirmation knows the next invitation will use this answer.
			party.answer = line;
			party.event( "answer " + line );
		}
		// Reached when input ends; exit stops the process even though threads started by the
		// platform are still running.
		System.exit( 0 );
	}

	void event( String name )
	{
		if ( print )
			System.out.println( name );
		else
			events.add( name );
	}

	/** Waits (bounded) for the named event and takes it, leaving the others, whatever their order. */
	static void await( BlockingQueue<String> events, String name ) throws InterruptedException
	{
		// Tries up to 400 times with 50 ms sleeps, about 20 seconds in all, before failing with
		// the queue's contents; remove takes one matching entry, so awaiting the same name twice
		// needs two events.
		for ( int i = 0; !events.remove( name ); i++ )
		{
			if ( i == 400 )
				throw new AssertionError( "no " + name + " in " + events );
			Thread.sleep( 50 );
		}
	}

	public void sessionInvitationReceived( CoreService service, Session session )
	{
		// Stored so that a test can end the session, as the reference test does through
		// alice.session.
		SessionImpl s = this.session = (SessionImpl) session;
		s.setListener( this );
		Media[] media = s.getMedia();
		// The media listeners are set before the answer, so content sent right after the session
		// starts is reported.
		for ( int i = 0; i < media.length; i++ )
		{
			if ( media[i] instanceof FramedMediaImpl )
				( (FramedMediaImpl) media[i] ).setListener( this );
			if ( media[i] instanceof BasicUnreliableMediaImpl )
				( (BasicUnreliableMediaImpl) media[i] ).setListener( this );
		}
		event( "sessionInvitationReceived" );
		// Any other answer, such as "wait", does nothing here and leaves the invitation open until
		// the inviter ends it.
		if ( "accept".equals( answer ) )
			s.accept();
		else if ( "reject".equals( answer ) )
			s.reject();
	}

	public void sessionStarted( Session session )
	{
		event( "sessionStarted" );
		// Only the printing party echoes, so on alice's side the test reads the reliable media
		// itself.
		Media[] media = ( (SessionImpl) session ).getMedia();
		for ( int i = 0; i < media.length; i++ )
			if ( print && media[i] instanceof BasicReliableMediaImpl )
				echo( (BasicReliableMediaImpl) media[i] );
	}

	/** Sends each byte read from the reliable media back on it. */
	private void echo( final BasicReliableMediaImpl media )
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					InputStream in = media.getInputStream();
					OutputStream out = media.getOutputStream();
					// Each byte is flushed at once, so the other side's readFully gets it without
					// waiting for a buffer to fill; the loop ends at end of stream.
					for ( int b; ( b = in.read() ) != -1; out.flush() )
						out.write( b );
				}
				catch ( Exception e )
				{
					event( "echo failed " + e );
				}
			}
		}.start();
	}

	public void sessionUpdateReceived( Session session )
	{
		// Accepting every update lets the inviter's sessionUpdated follow.
		event( "sessionUpdateReceived" );
		( (SessionImpl) session ).accept();
	}

	/** Accepts the reference and invites its target, the session reporting back to the referrer. */
	public void referenceReceived( CoreService service, Reference reference )
	{
		ReferenceImpl r = (ReferenceImpl) reference;
		event( "referenceReceived " + r.getReferToUserId() );
		try
		{
			r.setListener( this );
			r.accept();
			// The new session gets one unreliable media with the octet-stream type, as the test's
			// start helper gives its sessions.
			session = (SessionImpl) service.createSession( null, r.getReferToUserId() );
			session.setListener( this );
			( (BasicUnreliableMediaImpl) session.createMedia( "BasicUnreliableMedia", Media.DIRECTION_SEND_RECEIVE ) )
					.setContentType( "application/octet-stream" );
			// The session is tied to the reference before it starts, so its progress from the
			// first step can be reported to the referrer.
			r.connectReferMethod( session );
			session.start();
		}
		catch ( Exception e )
		{
			event( "refer failed " + e );
		}
	}

	public void contentReceived( FramedMedia media, String messageId, int size, String fileName )
	{
		try
		{
			// receiveBytes takes the content by the message id that the callback gave.
			event( "contentReceived " + new String( ( (FramedMediaImpl) media ).receiveBytes( messageId ) ) );
		}
		catch ( Exception e )
		{
			event( "receive failed " + e );
		}
	}

	public void contentReceived( BasicUnreliableMedia media )
	{
		try
		{
			byte[] content = ( (BasicUnreliableMediaImpl) media ).receive();
			event( "contentReceived " + new String( content ) );
			// Only the printing party echoes; if both sides echoed, one datagram would bounce back
			// and forth without end.
			if ( print )
				( (BasicUnreliableMediaImpl) media ).send( content );
		}
		catch ( Exception e )
		{
			event( "receive failed " + e );
		}
	}

	public void sessionAlerting( Session session )
	{
		event( "sessionAlerting" );
	}

	public void sessionStartFailed( Session session )
	{
		event( "sessionStartFailed" );
	}

	public void sessionUpdated( Session session )
	{
		event( "sessionUpdated" );
	}

	public void sessionUpdateFailed( Session session )
	{
		event( "sessionUpdateFailed" );
	}

	public void sessionReferenceReceived( Session session, Reference reference )
	{
		event( "sessionReferenceReceived" );
	}

	public void sessionTerminated( Session session )
	{
		event( "sessionTerminated" );
	}

	public void referenceDelivered( Reference reference )
	{
		event( "referenceDelivered" );
	}

	public void referenceDeliveryFailed( Reference reference )
	{
		event( "referenceDeliveryFailed" );
	}

	public void referenceNotify( Reference reference, Message notify )
	{
		event( "referenceNotify" );
	}

	public void referenceTerminated( Reference reference )
	{
		event( "referenceTerminated" );
	}

	public void capabilityQueryDelivered( Capabilities capabilities )
	{
		event( "capabilityQueryDelivered" );
	}

	public void capabilityQueryDeliveryFailed( Capabilities capabilities )
	{
		event( "capabilityQueryDeliveryFailed" );
	}

	public void contentReceiveFailed( FramedMedia media, String messageId )
	{
		event( "contentReceiveFailed" );
	}

	public void deliveryFailure( FramedMedia media, String messageId, int statusCode, String reasonPhrase )
	{
		event( "deliveryFailure " + statusCode );
	}

	public void deliverySuccess( FramedMedia media, String messageId )
	{
		event( "deliverySuccess" );
	}

	public void transferProgress( FramedMedia media, String messageId, int bytesTransferred, int bytesTotal )
	{
	}

	public void pageMessageReceived( CoreService service, PageMessage message )
	{
	}

	public void serviceClosed( CoreService service )
	{
	}

	public void unsolicitedNotifyReceived( CoreService service, Message notify )
	{
	}

	public void publicationDelivered( Publication publication )
	{
		event( "publicationDelivered" );
	}

	public void publicationDeliveryFailed( Publication publication )
	{
		event( "publicationDeliveryFailed" );
	}

	public void publicationTerminated( Publication publication )
	{
		event( "publicationTerminated" );
	}

	public void subscriptionStarted( Subscription subscription )
	{
		event( "subscriptionStarted" );
	}

	public void subscriptionStartFailed( Subscription subscription )
	{
		event( "subscriptionStartFailed" );
	}

	public void subscriptionNotify( Subscription subscription, Message notify )
	{
		// A NOTIFY without a body gives the event name with a trailing space; otherwise the first
		// body part's content is appended.
		MessageBodyPart[] parts = ( (MessageImpl) notify ).getBodyParts();
		event( "subscriptionNotify " + ( parts.length == 0 ? "" : new String( ( (MessageBodyPartImpl) parts[0] ).getContent() ) ) );
	}

	public void subscriptionTerminated( Subscription subscription )
	{
		event( "subscriptionTerminated" );
	}
}
