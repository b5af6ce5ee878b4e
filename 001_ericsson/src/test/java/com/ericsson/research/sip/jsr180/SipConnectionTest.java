/*
 * Drives whole SIP exchanges against a notifier on a free loopback port. listen opens the notifier
 * and, if asked, installs a listener that accepts and queues each request for take. Tests answer
 * the server connections they take, then wait on the client side with receive. Covered exchanges
 * include INVITE, UPDATE, CANCEL, digest retries, REGISTER refresh and SUBSCRIBE with NOTIFY.
 * Every test calls listen first because the after hook closes the notifier.
 */
package com.ericsson.research.sip.jsr180;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.research.Configuration;
import com.ericsson.research.sip.SipIPConnection;
import com.ericsson.research.sip.util.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javay.microedition.io.Connector;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipRefreshHelper;
import javay.microedition.sip.SipServerConnection;

import org.junit.After;
import org.junit.Test;

/** Two ends of the stack in one process on 127.0.0.1: a notifier and client connections. */
public class SipConnectionTest {

	private int											port;

	private SipConnectionNotifierImpl					notifier;

	private final LinkedBlockingQueue<SipServerConnection>	requests	= new LinkedBlockingQueue<SipServerConnection>();

	/**
	 * The port comes from binding a server socket to port 0 and closing it. It is passed as
	 * SRV_PORT, and both properties are set before Connector.open opens the notifier.
	 */
	private void listen(String transport, boolean listener) throws Exception {
		Configuration.setProperty("LOCAL_IP", "127.0.0.1");
		ServerSocket probe = new ServerSocket(0);
		this.port = probe.getLocalPort();
		probe.close();
		Configuration.setProperty("SRV_PORT", String.valueOf(this.port));
		this.notifier = (SipConnectionNotifierImpl) Connector.open("sip:" + this.port + ";transport=" + transport);
		if (listener)
			this.notifier.setListener(n -> this.requests.add(this.notifier.acceptAndOpen()));
	}

	@After
	public void close() throws IOException {
		this.notifier.close();
	}

	/**
	 * A null uri means a plain request to the notifier's own port. initRequest takes the notifier
	 * along with the method.
	 */
	private SipClientConnection request(String method, String uri) throws Exception {
		SipClientConnection c = (SipClientConnection) Connector.open(uri == null ? "sip:bob@127.0.0.1:" + this.port : uri);
		c.initRequest(method, this.notifier);
		return c;
	}

	/**
	 * Waits up to five seconds for a queued request. It fails, naming the expected method, on a
	 * timeout or on a different method.
	 */
	private SipServerConnection take(String method) throws InterruptedException {
		SipServerConnection s = this.requests.poll(5, TimeUnit.SECONDS);
		assertNotNull(method, s);
		assertEquals(method, s.getMethod());
		return s;
	}

	private static void answer(SipServerConnection s, int status, String header, String value) throws Exception {
		s.initResponse(status);
		if (header != null)
			s.setHeader(header, value);
		s.send();
	}

	/** Receives responses until the status (provisional ones may come first). */
	private static void receive(SipClientConnection c, int status) throws Exception {
		// receive(5000) returns false when no response comes in time. The loop skips codes below
		// 200 and stops at the wanted code or at any final code. For example, waiting for 487
		// loops past a 180, while a 200 ends the loop and fails the assertion.
		do
			assertTrue("waiting for " + status, c.receive(5000));
		while (c.getStatusCode() != status && c.getStatusCode() < 200);
		assertEquals(status, c.getStatusCode());
	}

	@Test(timeout = 20000)
	public void udpRequestToP2pUriAnsweredThroughListener() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("MESSAGE", "sip:bob@127.0.0.1:" + this.port + ";p2p");
		c.send();
		answer(take("MESSAGE"), 200, null, null);
		receive(c, 200);
	}

	@Test(timeout = 20000)
	public void tcpRequestAnsweredThroughAcceptAndOpen() throws Exception {
		listen("tcp", false);
		SipClientConnection c = request("OPTIONS", "sip:bob@127.0.0.1:" + this.port + ";transport=tcp");
		c.send();
		// No listener is installed, so the request is fetched by a blocking acceptAndOpen on the
		// test thread.
		SipServerConnection s = this.notifier.acceptAndOpen();
		assertEquals("OPTIONS", s.getMethod());
		answer(s, 200, null, null);
		receive(c, 200);
	}

	@Test(timeout = 20000)
	public void closeEndsAWaitingAcceptAndOpen() throws Exception {
		listen("udp", false);
		Thread waiter = new Thread(this.notifier::acceptAndOpen);
		waiter.setDaemon(true);
		waiter.start();
		// Waits until the waiter thread is parked, so close is called while acceptAndOpen is
		// blocked.
		while (waiter.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		this.notifier.close();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}

	@Test(timeout = 20000)
	public void inviteDialogWithAckAndBye() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("INVITE", null);
		c.send();
		answer(take("INVITE"), 200, null, null);
		receive(c, 200);
		// The ACK for the 2xx goes out on the same client connection after initAck, and it arrives
		// at the notifier like a new request.
		c.initAck();
		c.send();
		take("ACK");
		SipDialog dialog = c.getDialog();
		SipClientConnection bye = dialog.getNewClientConnection("BYE");
		bye.send();
		answer(take("BYE"), 200, null, null);
		receive(bye, 200);
		assertEquals(0, dialog.getState());
	}

	@Test(timeout = 20000)
	public void updateWhileItsOfferIsPendingGets500() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("INVITE", null);
		c.send();
		SipServerConnection invite = take("INVITE");
		answer(invite, 200, null, null);
		receive(c, 200);
		c.initAck();
		c.send();
		take("ACK");
		SipClientConnection[] updates = new SipClientConnection[2];
		// Both UPDATEs carry an SDP body and are sent from the answered INVITE's dialog before
		// either is answered. The second therefore arrives while the first offer is still open.
		for (int i = 0; i < updates.length; i++) {
			updates[i] = invite.getDialog().getNewClientConnection("UPDATE");
			updates[i].setHeader("Content-Type", "application/sdp");
			updates[i].openContentOutputStream().write("v=0\r\n".getBytes());
			updates[i].send();
		}
		// Only the first UPDATE is taken and it is never answered, so the stack itself must refuse
		// the second with 500.
		take("UPDATE");
		receive(updates[1], 500);
	}

	@Test(timeout = 20000)
	public void cancelOfPendingInvite() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("INVITE", null);
		c.send();
		SipServerConnection invite = take("INVITE");
		answer(invite, 180, null, null);
		receive(c, 180);
		SipClientConnection cancel = c.initCancel();
		cancel.send();
		answer(take("CANCEL"), 200, null, null);
		answer(invite, 487, null, null);
		receive(cancel, 200);
		receive(c, 487);
	}

	@Test(timeout = 20000)
	public void digestAnsweredAfter401() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("REGISTER", "sip:cinema.example@127.0.0.1:" + this.port);
		c.setCredentials("alice", "secret", "cinema");
		c.send();
		// The 401 challenge makes the client resend REGISTER with an Authorization header built
		// from the credentials set above, and the second take receives it.
		answer(take("REGISTER"), 401, "WWW-Authenticate", "Digest realm=\"cinema\", nonce=\"n1\", qop=\"auth\"");
		SipServerConnection s = take("REGISTER");
		String auth = s.getHeader("Authorization");
		// The cnonce is cut out of the header so the response can be recomputed as MD5 over HA1,
		// nonce, count 00000001, cnonce, qop and HA2. HA1 hashes user, realm and password, and HA2
		// hashes method and request URI.
		String cnonce = auth.replaceAll(".*cnonce=\"([^\"]*)\".*", "$1");
		String ha1 = md5("alice:cinema:secret");
		String ha2 = md5("REGISTER:sip:cinema.example@127.0.0.1:" + this.port);
		assertTrue(auth, auth.contains("response=\"" + md5(ha1 + ":n1:00000001:" + cnonce + ":auth:" + ha2) + "\""));
		answer(s, 200, null, null);
		receive(c, 200);
	}

	@Test(timeout = 20000)
	public void digestWithoutQopAnsweredAfter401() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("REGISTER", "sip:cinema.example@127.0.0.1:" + this.port);
		c.setCredentials("alice", "secret", "cinema");
		c.send();
		answer(take("REGISTER"), 401, "WWW-Authenticate", "Digest realm=\"cinema\", nonce=\"n1\"");
		SipServerConnection s = take("REGISTER");
		String auth = s.getHeader("Authorization");
		String ha1 = md5("alice:cinema:secret");
		String ha2 = md5("REGISTER:sip:cinema.example@127.0.0.1:" + this.port);
		// When the challenge has no qop, the response hashes only HA1, the nonce and HA2, with no
		// count or cnonce.
		assertTrue(auth, auth.contains("response=\"" + md5(ha1 + ":n1:" + ha2) + "\""));
		answer(s, 200, null, null);
		receive(c, 200);
	}

	private static String md5(String s) {
		return Utils.toHexString(Utils.digest(s.getBytes()));
	}

	@Test(timeout = 20000)
	public void registerRefreshedAndStopped() throws Exception {
		listen("udp", true);
		LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		SipClientConnection c = request("REGISTER", null);
		// A two-second Expires, echoed in each 200, makes the refresh REGISTER arrive within the
		// next take's five-second wait.
		c.setHeader("Expires", "2");
		int id = c.enableRefresh((refreshId, status, reason) -> events.add(status));
		c.send();
		answer(take("REGISTER"), 200, "Expires", "2");
		receive(c, 200);
		answer(take("REGISTER"), 200, "Expires", "2");
		assertEquals(Integer.valueOf(200), events.poll(5, TimeUnit.SECONDS));
		// Stopping the refresh sends a last REGISTER with Expires 0, and once it is answered the
		// listener is called with status 0.
		SipRefreshHelper.getInstance().stop(id);
		SipServerConnection last = take("REGISTER");
		assertEquals("0", last.getHeader("Expires"));
		answer(last, 200, null, null);
		assertEquals(Integer.valueOf(0), events.poll(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void subscribeDialogWithNotifies() throws Exception {
		listen("udp", true);
		SipClientConnection c = request("SUBSCRIBE", null);
		c.setHeader("Event", "presence");
		c.setHeader("Expires", "60");
		c.send();
		SipServerConnection subscribe = take("SUBSCRIBE");
		answer(subscribe, 200, "Expires", "60");
		receive(c, 200);
		SipDialog dialog = c.getDialog();
		String[] states = { "active;expires=60", "terminated;reason=timeout" };
		for (int i = 0; i < states.length; i++) {
			SipClientConnection notify = subscribe.getDialog().getNewClientConnection("NOTIFY");
			notify.setHeader("Event", "presence");
			notify.setHeader("Subscription-State", states[i]);
			notify.send();
			answer(take("NOTIFY"), 200, null, null);
			receive(notify, 200);
		}
		assertEquals(0, dialog.getState());
	}

	@Test(timeout = 20000)
	public void udpSendGoesToItsTargetThoughADatagramCameFromAnotherPeer() throws Exception {
		listen("udp", false);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		DatagramSocket target = new DatagramSocket(0, local);
		DatagramSocket other = new DatagramSocket(0, local);
		target.setSoTimeout(5000);
		// The connection targets the first socket. A CRLF datagram from the second socket then
		// reaches the notifier's port, and the loop waits until the connection reports that sender
		// as its remote port.
		SipIPConnection udp = SipIPConnection.getConnection(null, "127.0.0.1", target.getLocalPort(), "udp");
		other.send(new DatagramPacket(new byte[] { '\r', '\n' }, 2, local, this.port));
		while (udp.getRemotePort() != other.getLocalPort())
			Thread.sleep(10);
		// sendKeepAlive is private, so it is invoked by reflection. target.receive throws after
		// its five-second timeout unless the keep-alive went to the original target and not to the
		// last sender.
		Method keepAlive = SipIPConnection.class.getDeclaredMethod("sendKeepAlive");
		keepAlive.setAccessible(true);
		keepAlive.invoke(udp);
		target.receive(new DatagramPacket(new byte[4], 4));
		target.close();
		other.close();
	}

	@Test(timeout = 20000)
	public void requestToSilentPortTimesOut() throws Exception {
		listen("udp", true);
		ServerSocket probe = new ServerSocket(0);
		// The target is a port just released by a probe socket, where nothing answers, so
		// receive(500) must return false.
		SipClientConnection c = request("MESSAGE", "sip:bob@127.0.0.1:" + probe.getLocalPort());
		probe.close();
		c.send();
		assertFalse(c.receive(500));
	}
}
