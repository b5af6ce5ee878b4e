/*
 * Drives TicketsClient end to end: startCore starts the IMS core of ImsCoreStandIn, a GreenMail
 * SMTP server for the servlet's mail and a seeded database, then launches the MIDlet headless.
 * Each step starts on the screen held in shown, works through the MIDlet with the fire, select,
 * fill, press and alert helpers, and stores the screen it ends on. Steps share that one MIDlet run
 * and the rows earlier steps wrote, so they must run in name order.
 */
package com.ericsson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * TicketsClient in MicroEmulator's Headless runner against the IMS core stand-in hosting TicketsServlet:
 * one MIDlet run, each step a screen's job, starting on the screen the step before left.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TicketsClientTest
{
	/**
	 * The core's port, which step2 sets as outbound proxy.
	 */
	private static int port;
	private static GreenMail smtp;
	/** The screen the step before left the MIDlet on. */
	private static Displayable shown;

	@BeforeClass
	public static void startCore() throws Exception
	{
		port = ImsCoreStandIn.start();
		smtp = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
		smtp.start();
		ImsCoreStandIn.mailTo( smtp.getSmtp().getPort() );
		ImsCoreStandIn.showKoljaTomorrow();
		MySqlProcess db = new MySqlProcess();
		// Emptied so step5 can take the only id_kod row as its own booking.
		for ( String table : new String[] { "zakaznik", "sal", "listky", "rezervace", "id_kod" } )
		{
			db.executeUpdate( "DELETE FROM " + table );
		}
		// hall 3 of 2 rows of 5 seats, 3 tickets left at 150 and 100 Kč, seat 1 taken
		db.executeUpdate( "INSERT INTO sal VALUES (1, 3, 5, 2)" );
		db.executeUpdate( "INSERT INTO listky VALUES (1, 150, 100, 10, 3)" );
		db.executeUpdate( "INSERT INTO rezervace VALUES (1, 1, 1)" );
		db.closedConnencton();
		Headless.main( new String[] { "--propertiesjad", "target/classes/TicketsClient.jad", "--appclassloader", "system",
				"com.ericsson.TicketsClient" } );
		shown = next( null );
	}

	@AfterClass
	public static void stopCore() throws Exception
	{
		smtp.stop();
		ImsCoreStandIn.stop();
	}

	/**
	 * Name order decides step order: a step10 would sort before step2.
	 */
	@Test
	public void step1SettingsSavedAndReloadedAtTheNextStart() throws Exception
	{
		String nobody; // an outbound proxy where nothing listens
		// Binding port 0 picks a free port; closing it leaves nothing listening there, so step2's
		// registration through it fails.
		try ( ServerSocket socket = new ServerSocket( 0 ) )
		{
			nobody = "sip:127.0.0.1:" + socket.getLocalPort();
		}
		List menu = (List) fire( settings( (List) shown, nobody ), "OK" );
		Launcher.addMIDletEntry( new MIDletEntry( "TicketsClient", TicketsClient.class ) ); // lets the launcher start it again
		// Index 3 exits to the launcher list, as step8 also asserts.
		List launcher = (List) select( menu, 3 );
		// Start runs the MIDlet anew; its settings, at index 1, must show the proxy and password
		// saved before.
		Form settings = (Form) select( (List) fire( launcher, "Start" ), 1 );
		assertEquals( nobody, ( (TextField) settings.get( 1 ) ).getString() );
		assertEquals( "secret", ( (TextField) settings.get( 5 ) ).getString() );
		shown = fire( settings, "Zpět" );
	}

	@Test
	public void step2ImsRegistrationAlertsWhileTheNetworkIsUnreachable() throws Exception
	{
		// Index 0 registers through the dead proxy and alerts; once the alert is dismissed, the
		// menu in shown is reused.
		assertEquals( "IMS síť je nedostupná.\r\nZkontrolujte nastevení připojení.", alert( select( (List) shown, 0 ) ) );
		List menu = (List) fire( settings( (List) shown, "sip:127.0.0.1:" + port ), "OK" );
		shown = select( menu, 0 );
		assertEquals( "Rezervace vstupenek", shown.getTitle() );
	}

	@Test
	public void step3NewCustomerLostPasswordAndWrongPassword() throws Exception
	{
		Form registration = (Form) select( (List) fire( shown, "Více" ), 0 );
		// Values go in field order: name, login, password twice, email, phone.
		fill( registration, "Eva Nová", "eva", "tajne", "tajne", "eva@localhost", "777" );
		assertEquals( "Registrace proběhla v pořádku,\r\nniný se můžete přihlásit.", alert( fire( registration, "Registrace" ) ) );
		Form lost = (Form) select( (List) fire( registration, "Zpět" ), 1 );
		fill( lost, "eva", "eva@localhost" );
		// This makes the servlet send the mail that step4 reads from GreenMail.
		assertEquals( "Vaše Heslo bylo zasláno na email.", alert( fire( lost, "Zaslat" ) ) );
		shown = fire( fire( lost, "Zpět" ), "Zpět" );
		fill( (Form) shown, "eva", "tajne" );
		// After the lost-password request the registration password is refused; step4 logs in with
		// the mailed one.
		assertEquals( "Přihlášení se nezdařilo", alert( fire( shown, "Přihlášení" ) ) );
	}

	@Test
	public void step4LoginWithTheMailedPasswordFilmListAndFilmInfo() throws Exception
	{
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals( "eva@localhost", mail.getAllRecipients()[0].toString() );
		// The password is the digit run after "Heslo: ": a body holding "Heslo: 4711" yields 4711.
		Matcher password = Pattern.compile( "Heslo: (\\d+)" ).matcher( (String) mail.getContent() );
		assertTrue( password.find() );
		fill( (Form) shown, "eva", password.group( 1 ) );
		List films = (List) select( (List) fire( shown, "Přihlášení" ), 0 );
		assertEquals( "Seznam filmů", films.getTitle() );
		assertEquals( "Kolja", films.getString( 0 ) );
		Form info = (Form) fire( films, "Info" );
		// Item 5 shows the seventh film column inserted by showKoljaTomorrow.
		assertEquals( "Z. Svěrák", ( (StringItem) info.get( 5 ) ).getText() );
		shown = fire( info, "Zpět" );
	}

	@Test
	public void step5BookingFromFilmToReservationCode() throws Exception
	{
		List dates = (List) fire( shown, "Vybrat" );
		// The first 8 characters, "pátek - ", are the screening's day name and the separator.
		assertEquals( "pátek - ", dates.getString( 0 ).substring( 0, 8 ) );
		Form counts = (Form) select( dates, 0 );
		assertEquals( "Vyberte počet vstupenek k rezervaci", alert( fire( counts, "Potvrdit" ) ) );
		( (ChoiceGroup) counts.get( 1 ) ).setSelectedIndex( 4, true );
		// Index 4 of the first count group is refused as well.
		assertEquals( "Zvolené množství vstupenek nelze rezervovat", alert( fire( counts, "Potvrdit" ) ) );
		( (ChoiceGroup) counts.get( 1 ) ).setSelectedIndex( 1, true );
		( (ChoiceGroup) counts.get( 2 ) ).setSelectedIndex( 1, true );
		// One ticket from each group: 150 + 100 = 250 Kč, the total asserted on the confirmation.
		Canvas seats = (Canvas) fire( counts, "Potvrdit" );
		press( seats, Canvas.FIRE ); // seat 1 is taken
		assertEquals( "Ještě jste nevybral všechna místa", alert( fire( seats, "Potvrdit" ) ) );
		// From seat 1, RIGHT then FIRE twice marks seats 2 and 3, one seat per ticket.
		press( seats, Canvas.RIGHT, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE );
		Form confirmation = (Form) fire( seats, "Potvrdit" );
		assertEquals( "2, 3", ( (StringItem) confirmation.get( 4 ) ).getText() );
		assertEquals( "250 Kč", ( (StringItem) confirmation.get( 7 ) ).getText() );
		Form code = (Form) fire( confirmation, "Potvrdit" );
		MySqlProcess db = new MySqlProcess();
		// id_kod was emptied in startCore, so row 0 is this booking.
		String[][] booked = db.executeQuery( "SELECT ID_id_kod, misto FROM id_kod", new String[] { "ID_id_kod", "misto" } );
		db.closedConnencton();
		assertEquals( "2, 3", booked[0][1] );
		assertEquals( booked[0][0], ( (StringItem) code.get( 0 ) ).getText() );
		shown = fire( code, "Hl.Menu" );
	}

	@Test
	public void step6ReservationHistoryAndReservationInfo() throws Exception
	{
		// Entry 1 lists past reservations, each ending in its film title.
		List history = (List) select( (List) shown, 1 );
		assertTrue( history.getString( 0 ).endsWith( " - Kolja" ) );
		Form info = (Form) select( history, 0 );
		assertEquals( "Kolja", ( (StringItem) info.get( 0 ) ).getText() );
		assertEquals( "2, 3", ( (StringItem) info.get( 4 ) ).getText() );
		shown = fire( fire( info, "Zpět" ), "Zpět" );
	}

	@Test
	public void step7UserDataChanged() throws Exception
	{
		Form data = (Form) select( (List) shown, 2 );
		assertEquals( "Eva Nová", ( (TextField) data.get( 0 ) ).getString() );
		fill( data, "Eva Nová", "eva", "nove", "nove", "eva@localhost", "456" );
		// fire matches labels exactly, so this must stay spelt as the MIDlet's command is.
		assertEquals( "Změna údaju proběhla v pořádku!", alert( fire( data, "Potvdit" ) ) );
		MySqlProcess db = new MySqlProcess();
		assertEquals( "456", db.executeQuery( "SELECT telefon FROM zakaznik WHERE login = 'eva'", new String[] { "telefon" } )[0][0] );
		db.closedConnencton();
		shown = fire( data, "Zpět" );
	}

	@Test
	public void step8ExitClosesTheCoreService() throws Exception
	{
		assertTrue( ImsCoreStandIn.registered( "sip:alice@cinema.example" ) );
		assertEquals( "Launcher", select( (List) shown, 3 ).getTitle() );
		// Deregistration may lag the exit, so this polls up to 50 × 100 ms = 5 s.
		for ( int i = 0; i < 50 && ImsCoreStandIn.registered( "sip:alice@cinema.example" ); i++ )
		{
			Thread.sleep( 100 );
		}
		assertFalse( ImsCoreStandIn.registered( "sip:alice@cinema.example" ) );
	}

	/** Opens the settings from the start menu and fills them in, with that outbound proxy. */
	private static Form settings( List menu, String proxy ) throws Exception
	{
		// The values follow the form's field order, proxy second and password sixth, as step1
		// reads back.
		Form settings = (Form) select( menu, 1 );
		fill( settings, "sip:cinema.example", proxy, "sip:alice@cinema.example", "cinema.example", "alice@cinema.example",
				"secret", "cinema.example" );
		return settings;
	}

	private static void fill( Form form, String... values )
	{
		// Only the first values.length items are set; each must be a TextField or the cast fails.
		for ( int i = 0; i < values.length; i++ )
		{
			( (TextField) form.get( i ) ).setString( values[i] );
		}
	}

	private static DisplayAccess display()
	{
		// Looked up on each call, since step1 restarts the MIDlet.
		return MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() ).getDisplayAccess();
	}

	/** Presses the keys of those game actions and waits until the canvas has taken them. */
	private static void press( Canvas canvas, int... actions ) throws InterruptedException
	{
		for ( int action : actions )
		{
			display().keyPressed( canvas.getKeyCode( action ) );
		}
		CountDownLatch taken = new CountDownLatch( 1 );
		// A runnable queued behind the key events releases the latch, so release means the canvas
		// has handled them; 5 s without it fails.
		display().getDisplay().callSerially( taken::countDown );
		assertTrue( taken.await( 5, TimeUnit.SECONDS ) );
	}

	/** Selects that entry of the list and returns the next screen. */
	private static Displayable select( List list, int index ) throws Exception
	{
		// Lists here act on their selection through a command labelled Vybrat.
		list.setSelectedIndex( index, true );
		return fire( list, "Vybrat" );
	}

	/** Reads the alert shown and dismisses it. */
	private static String alert( Displayable alert ) throws Exception
	{
		// The text is read after dismissal from the same Alert object.
		display().commandAction( Alert.DISMISS_COMMAND, alert );
		next( alert );
		return ( (Alert) alert ).getString();
	}

	/** Fires the shown screen's command of that label and returns the next screen. */
	private static Displayable fire( Displayable shown, String label ) throws Exception
	{
		// Displayable's commands sit behind a private getCommands returning a Vector, reached by
		// reflection; the first with an equal label fires.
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
		// Waits up to 150 × 100 ms = 15 s for a current screen other than the given one, compared
		// by identity; no current MIDlet, as during a restart, counts as no screen yet.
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
