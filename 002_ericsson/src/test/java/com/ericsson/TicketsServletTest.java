/*
 * Runs TicketsServlet inside an ImsCore SIP server on a free UDP port, and plays a phone with a
 * JAIN-SIP stack that uses that server as outbound proxy. Setup fills the database, starts
 * GreenMail as the SMTP server and registers the phone, answering the 401 digest challenge with
 * the account given to ImsCore. Each test sends MESSAGE requests whose request URI names an
 * action, then takes both the 200 and the reply MESSAGE from one queue fed by the listener
 * callbacks. Database state is shared across tests, so tests that add customers or bookings remove
 * them in finally.
 */
package com.ericsson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderAddress;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import imscore.ImsCore;

/** TicketsServlet hosted by the IMS core stand-in, asked over SIP by a phone (a JAIN-SIP client) registered as jan. */
public class TicketsServletTest implements SipListener {

	/**
	 * The phone's identity: From of every request, the registered address, and the sipUri sent in
	 * registration bodies.
	 */
	private static final String JAN = "sip:jan@cinema.example";
	/**
	 * Filled by listener callbacks on the stack's threads and drained by next; static because the
	 * listener is a separate instance.
	 */
	private static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	private static GreenMail smtp;
	private static ImsCore core;
	private static SipStack stack;
	private static SipProvider phone;
	private static MessageFactory messages;
	private static HeaderFactory headers;
	private static AddressFactory addresses;
	private static int phonePort;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.empty();
		TestDatabase.screening();
		// Seat 5 is booked in advance so choicePlace has a reserved seat to list.
		TestDatabase.update("INSERT INTO rezervace (misto, ID_promitani) SELECT ?, ID_promitani FROM promitani", 5);
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		EmailProcess.setSMTP("127.0.0.1");
		EmailProcess.setPORT(String.valueOf(smtp.getSmtp().getPort()));

		int port = freePort();
		phonePort = freePort();
		// The core's address is published as a system property before the core is created.
		System.setProperty("tickets.cscf", "127.0.0.1:" + port);
		// The account string's user, realm and password match the credentials the phone answers
		// the challenge with below.
		core = new ImsCore(port, TicketsServlet.class.getName(), "cinema.example",
				JAN + ",jan@cinema.example,cinema.example,secret");
		javax.sip.SipFactory factory = javax.sip.SipFactory.getInstance();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "phone");
		// Every request leaves through the core, whatever its request URI.
		properties.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:" + port + "/udp");
		stack = factory.createSipStack(properties);
		messages = factory.createMessageFactory();
		headers = factory.createHeaderFactory();
		addresses = factory.createAddressFactory();
		phone = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", phonePort, "udp"));
		phone.addSipListener(new TicketsServletTest());

		// The Contact points at the phone's own port, so reply MESSAGEs can be delivered to it.
		Request register = request("sip:cinema.example", "REGISTER", JAN);
		register.addHeader(headers.createContactHeader(addresses.createAddress("sip:jan@127.0.0.1:" + phonePort)));
		phone.getNewClientTransaction(register).sendRequest();
		// The first REGISTER is expected to be challenged with 401.
		ResponseEvent challenge = (ResponseEvent) next();
		assertEquals(401, challenge.getResponse().getStatusCode());
		((SipStackExt) stack).getAuthenticationHelper((transaction, realm) -> new UserCredentials() {
			public String getUserName() {
				return "jan@cinema.example";
			}

			public String getPassword() {
				return "secret";
			}

			public String getSipDomain() {
				return "cinema.example";
			}
		}, headers).handleChallenge(challenge.getResponse(), challenge.getClientTransaction(), phone, 5).sendRequest();
		// The authorized retry must be accepted with 200 before any test runs.
		assertEquals(200, ((ResponseEvent) next()).getResponse().getStatusCode());
	}

	@AfterClass
	public static void stop() {
		stack.stop();
		core.stop();
		smtp.stop();
	}

	@Test
	public void everyActionAnsweredWith200AndItsReplyMessage() throws Exception {
		// The same login and password elements are reused by registration, login and the data
		// change.
		String password = "<login>jan</login><password>5ebe2294ecd0e0f08eab7690d2a6ee69</password>";
		// A registration is answered from the info identity.
		ask("registration", xml("<name>Jan Novak</name>" + password + "<email>jan@localhost</email><tel>777123456</tel><sipUri>" + JAN + "</sipUri>"),
				"info", "Registrace proběhla v pořádku");
		ask("submit", xml(password), "submit", "Přihlášení proběhlo v pořádku");
		ask("lostpassword", xml("<login>jan</login><email>jan@localhost</email>"), "info", "Vaše Heslo bylo zasláno na email.");
		// Exactly one mail has arrived by this point.
		assertEquals(1, smtp.getReceivedMessages().length);
		// The IDs are generated by the database, so they are read back to build requests and
		// expected replies.
		String film = TestDatabase.id("SELECT ID_film AS id FROM film"), screening = TestDatabase.id("SELECT ID_promitani AS id FROM promitani");
		// choiceFilm needs no body; the others carry a bare ID or an XML document.
		ask("choiceFilm", "", "choiceFilm", "<Film><ID_film>" + film + "</ID_film><nazev>Pelíšky</nazev>");
		ask("choiceDate", film, "choiceDate", "<DobaPromitani><ID_promitani>" + screening + "</ID_promitani><den>2030-01-15</den>");
		ask("choiceCount", screening, "choiceCount", "<cena_zaklad>120</cena_zaklad><cena_sleva>90</cena_sleva>");
		// Seat 5, booked in setup, is listed as reserved.
		ask("choicePlace", screening, "choicePlace", "<Rezervace><misto>5</misto></Rezervace>");
		// One basic ticket at 120 plus one discount ticket at 90 gives the price of 210, for seats
		// 7 and 8.
		String confirmed = ask("confirmReservation", xml("<login>jan</login><dateId>" + screening + "</dateId><ticketsCountBasic>1</ticketsCountBasic>"
				+ "<ticketsCountDiscount>1</ticketsCountDiscount><priceSummmary>210</priceSummmary><selectPlace>7, 8</selectPlace>"),
				"confirmReservation", "<Potvrzeni><ID_id_kod>");
		String code = TestDatabase.id("SELECT ID_id_kod AS id FROM id_kod"), user = TestDatabase.id("SELECT ID_zakaznik AS id FROM zakaznik");
		// The confirmation must carry the code the booking created in the database.
		assertTrue(confirmed, confirmed.contains("<ID_id_kod>" + code + "</ID_id_kod>"));
		ask("reservationHistory", "jan", "reservationHistory", "<IdentifikacniKody><ID_id_kod>" + code + "</ID_id_kod><nazev>Pelíšky</nazev>");
		ask("infoReservation", code, "infoReservation", "<cislo_salu>1</cislo_salu><den>2030-01-15</den><den_nazev>Úterý</den_nazev>");
		ask("userData", "jan", "userData", "<Uzivatel><ID_zakaznik>" + user + "</ID_zakaznik><jmeno>Jan Novak</jmeno><login>jan</login>");
		ask("changeUserData", xml("<userID>" + user + "</userID><name>Jan</name>" + password
				+ "<email>jan@localhost</email><tel>1</tel><sipUri>" + JAN + "</sipUri>"), "info", "Změna údaju proběhla v pořádku!");
	}

	@Test
	public void changeUserDataLeavesAnotherPhonesCustomer() throws Exception {
		TestDatabase.update("INSERT INTO zakaznik (jmeno, login, heslo, email, telefon, sip) VALUES ('Eva', 'eva', 'x', 'eva@localhost', 1, ?)",
				"sip:eva@cinema.example");
		String eva = TestDatabase.id("SELECT ID_zakaznik AS id FROM zakaznik WHERE login = 'eva'");
		try {
			ask("changeUserData", xml("<userID>" + eva + "</userID><name>Eva</name><login>eva</login><password>y</password>"
					+ "<email>eva@localhost</email><tel>1</tel><sipUri>" + JAN + "</sipUri>"), "info", "Chybná registrace!");
			assertEquals("x", TestDatabase.id("SELECT heslo AS id FROM zakaznik WHERE login = 'eva'"));
		} finally {
			TestDatabase.update("DELETE FROM zakaznik WHERE ID_zakaznik = ?", eva);
		}
	}

	@Test
	public void userDataOfAnotherPhonesCustomerNotSent() throws Exception {
		TestDatabase.update("INSERT INTO zakaznik (jmeno, login, heslo, email, telefon, sip) VALUES ('Petr', 'petr', 'x', 'petr@localhost', 1, ?)",
				"sip:petr@cinema.example");
		try {
			ask("userData", "petr", "userData", "<RezervaceVstupenek></RezervaceVstupenek>");
		} finally {
			TestDatabase.update("DELETE FROM zakaznik WHERE login = ?", "petr");
		}
	}

	@Test
	public void seatAlreadyBookedRefusedAndNothingOfTheBookingKept() throws Exception {
		// This customer shares the phone's SIP address, so the phone may book for him.
		TestDatabase.update("INSERT INTO zakaznik (jmeno, login, heslo, email, telefon, sip) VALUES ('Karel', 'karel', 'x', 'karel@localhost', 1, ?)", JAN);
		String karel = TestDatabase.id("SELECT ID_zakaznik AS id FROM zakaznik WHERE login = 'karel'");
		String booking = "<login>karel</login><dateId>" + TestDatabase.id("SELECT ID_promitani AS id FROM promitani") + "</dateId>"
				+ "<ticketsCountDiscount>0</ticketsCountDiscount>";
		try {
			// The first booking takes seat 9. The second asks for 10 and 9, is refused because 9
			// is taken, and the unchanged counts show seat 10 was not kept either.
			ask("confirmReservation", xml(booking + "<ticketsCountBasic>1</ticketsCountBasic><priceSummmary>120</priceSummmary><selectPlace>9</selectPlace>"),
					"confirmReservation", "<Potvrzeni><ID_id_kod>");
			int codes = TestDatabase.count("id_kod"), seats = TestDatabase.count("rezervace");
			ask("confirmReservation", xml(booking + "<ticketsCountBasic>2</ticketsCountBasic><priceSummmary>240</priceSummmary><selectPlace>10, 9</selectPlace>"),
					"info", "Chybná registrace!");
			assertEquals(codes, TestDatabase.count("id_kod"));
			assertEquals(seats, TestDatabase.count("rezervace"));
		} finally {
			TestDatabase.update("DELETE FROM id_kod WHERE ID_zakaznik = ?", karel);
			TestDatabase.update("DELETE FROM rezervace WHERE misto IN (9, 10)");
			TestDatabase.update("DELETE FROM zakaznik WHERE ID_zakaznik = ?", karel);
		}
	}

	@Test
	public void unknownActionAnsweredNotFound() throws Exception {
		ClientTransaction sent = send("unknown", "");
		ResponseEvent answer = (ResponseEvent) next();
		// The 404 must answer the same transaction, and no reply MESSAGE is expected.
		assertSame(sent, answer.getClientTransaction());
		assertEquals(404, answer.getResponse().getStatusCode());
	}

	@Test
	public void failedLoginLeavesNoDatabaseConnectionOpen() throws Exception {
		// A server-wide count of open connections; after three failed logins it must return to its
		// starting value.
		String connections = "SELECT VARIABLE_VALUE AS id FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'THREADS_CONNECTED'";
		String open = TestDatabase.id(connections);
		for (int i = 0; i < 3; i++) {
			ask("submit", xml("<login>nobody</login><password>x</password>"), "info", "Přihlášení se nezdařilo");
		}
		// the server counts a closed connection out shortly after the reply
		for (int i = 0; i < 50 && !open.equals(TestDatabase.id(connections)); i++) {
			Thread.sleep(100);
		}
		assertEquals(open, TestDatabase.id(connections));
	}

	/** Sends the action; its 200 and the reply MESSAGE from the reply's identity holding the text. */
	private static String ask(String action, String body, String reply, String text) throws Exception {
		ClientTransaction sent = send(action, body);
		Request answer = null;
		ResponseEvent ok = null;
		// the stand-in relays the 200 and the reply on threads of their own: either may come first
		for (int i = 0; i < 2; i++) {
			Object event = next();
			if (event instanceof RequestEvent) {
				answer = ((RequestEvent) event).getRequest();
			} else {
				ok = (ResponseEvent) event;
			}
		}
		assertNotNull(action, answer);
		assertNotNull(action, ok);
		assertSame(action, sent, ok.getClientTransaction());
		assertEquals(action, 200, ok.getResponse().getStatusCode());
		assertEquals(action, "sip:" + reply + "@cinema.example",
				((HeaderAddress) answer.getHeader("P-Asserted-Identity")).getAddress().getURI().toString());
		// Decoded as windows-1250, the encoding the server's XML declares.
		String content = new String(answer.getRawContent(), "windows-1250");
		assertTrue(action + ": " + content, content.contains(text));
		return content;
	}

	private static String xml(String elements) {
		// Wraps the elements in a RezervaceVstupenek root under a UTF-8 declaration.
		return "<?xml version='1.0' encoding='UTF-8'?><RezervaceVstupenek>" + elements + "</RezervaceVstupenek>";
	}

	private static ClientTransaction send(String action, String body) throws Exception {
		// The action name is the user part of both the request URI and the To address.
		Request message = request("sip:" + action + "@cinema.example", Request.MESSAGE, "sip:" + action + "@cinema.example");
		message.addHeader(headers.createHeader("Accept-Contact", "*;+g.app"));
		message.addHeader(headers.createHeader("User-Agent", "TicketsClient"));
		// Every action MESSAGE carries the same Accept-Contact and User-Agent headers and a
		// text/plain body.
		message.setContent(body, headers.createContentTypeHeader("text", "plain"));
		ClientTransaction transaction = phone.getNewClientTransaction(message);
		transaction.sendRequest();
		return transaction;
	}

	private static Request request(String uri, String method, String to) throws Exception {
		ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headers.createViaHeader("127.0.0.1", phonePort, "udp", null));
		// A new Call-ID, CSeq 1, a From tag made unique by nanoTime, a Via with the phone's port,
		// and Max-Forwards 70.
		return messages.createRequest(addresses.createURI(uri), method, phone.getNewCallId(),
				headers.createCSeqHeader(1L, method), headers.createFromHeader(addresses.createAddress(JAN), "t" + System.nanoTime()),
				headers.createToHeader(addresses.createAddress(to), null), via, headers.createMaxForwardsHeader(70));
	}

	private static Object next() throws InterruptedException {
		// Waits up to 10 seconds per event and fails the test if nothing came.
		Object event = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing received", event);
		return event;
	}

	private static int freePort() throws Exception {
		// The socket is closed before the port is used, so the port is only likely to stay free.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Each incoming request, i.e. each reply MESSAGE, is answered 200 before being queued; if
	 * answering fails, the trace is printed and the event is still queued.
	 */
	public void processRequest(RequestEvent event) {
		try {
			phone.getNewServerTransaction(event.getRequest()).sendResponse(messages.createResponse(200, event.getRequest()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		received.add(event);
	}

	public void processResponse(ResponseEvent event) {
		received.add(event);
	}

	/**
	 * The remaining events are ignored; a lost message shows up as next() timing out.
	 */
	public void processTimeout(TimeoutEvent event) {
	}

	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
