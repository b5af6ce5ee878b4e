package com.ericsson;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** TicketsClient in MicroEmulator's Headless runner against the IMS core stand-in hosting TicketsServlet. */
public class TicketsClientTest
{
	private static int port;

	@BeforeClass
	public static void startCore() throws Exception
	{
		port = ImsCoreStandIn.start();
		ImsCoreStandIn.showKoljaTomorrow();
		MySqlProcess db = new MySqlProcess();
		db.executeUpdate( "DELETE FROM zakaznik" );
		db.executeUpdate( "INSERT INTO zakaznik VALUES (1, 'Jan', 'jan', MD5('heslo'), 'jan@localhost', 123, 'sip:alice@cinema.example')" );
		db.closedConnencton();
	}

	@AfterClass
	public static void stopCore() throws Exception
	{
		ImsCoreStandIn.stop();
	}

	@Test
	public void settingsRegistrationLoginAndFilmList() throws Exception
	{
		Headless.main( new String[] { "--propertiesjad", "target/classes/TicketsClient.jad", "--appclassloader", "system",
				"com.ericsson.TicketsClient" } );
		List menu = (List) next( null );
		menu.setSelectedIndex( 1, true );
		Form settings = (Form) fire( menu, "Vybrat" );
		String[] values = { "sip:cinema.example", "sip:127.0.0.1:" + port, "sip:alice@cinema.example", "cinema.example",
				"alice@cinema.example", "secret", "cinema.example" };
		for ( int i = 0; i < values.length; i++ )
		{
			( (TextField) settings.get( i ) ).setString( values[i] );
		}
		menu = (List) fire( settings, "OK" );
		menu.setSelectedIndex( 0, true );
		Form login = (Form) fire( menu, "Vybrat" );
		( (TextField) login.get( 0 ) ).setString( "jan" );
		( (TextField) login.get( 1 ) ).setString( "heslo" );
		menu = (List) fire( login, "Přihlášení" );
		assertEquals( "Vybrat film", menu.getString( 0 ) );
		List films = (List) fire( menu, "Vybrat" );
		assertEquals( "Seznam filmů", films.getTitle() );
		assertEquals( "Kolja", films.getString( 0 ) );
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() ).getDisplayAccess();
	}

	/** Fires the shown screen's command of that label and returns the next screen. */
	private static Displayable fire( Displayable shown, String label ) throws Exception
	{
		Method commands = Displayable.class.getDeclaredMethod( "getCommands" );
		commands.setAccessible( true );
		for ( Object command : (Vector<?>) commands.invoke( shown ) )
		{
			if ( ( (Command) command ).getLabel().equals( label ) )
			{
				display().commandAction( (Command) command, shown );
				return next( shown );
			}
		}
		throw new AssertionError( "no command " + label );
	}

	private static Displayable next( Displayable shown ) throws InterruptedException
	{
		for ( int i = 0; i < 150; i++ )
		{
			Displayable current = MIDletBridge.getCurrentMIDlet() == null ? null : display().getCurrent();
			if ( current != null && current != shown )
			{
				return current;
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "no screen after " + ( shown == null ? "the start" : shown.getTitle() ) );
	}
}
