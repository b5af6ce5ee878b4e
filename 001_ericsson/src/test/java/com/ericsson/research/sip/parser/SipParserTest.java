package com.ericsson.research.sip.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.SipResponse;
import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.header.AuthorizationHeader;
import com.ericsson.research.sip.header.ContentTypeHeader;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.header.WWWAuthenticateHeader;

import org.junit.Test;

public class SipParserTest {

	private static Object parse(String message) throws ParseException {
		return SipParser.getParser(message.replaceAll("(?<!\r)\n", "\r\n")).SipMessage();
	}

	@Test
	public void urisAndAddressesPrintBack() throws Exception {
		URI uri = new URI("sip:alice:secret@example.com:5070;transport=tcp;lr");
		assertEquals("alice", uri.getUserInfo().getUser());
		assertEquals(5070, uri.getHostPort().getPort());
		assertEquals("tcp", uri.getParameter("transport"));
		assertEquals("sip:alice:secret@example.com:5070;transport=tcp;lr", uri.toString());
		assertEquals(5060, new URI("sip:5060").getHostPort().getPort());
		assertEquals("sips:bob@127.0.0.1", new URI("sips:bob@127.0.0.1").toString());
		URI star = new URI("sip:*;type=application/vnd.cinema");
		assertEquals("*", star.getHostPort().getHost());
		assertEquals("application/vnd.cinema", star.getParameter("type"));
		Address address = new Address("\"Alice Smith\" <sip:alice@sipp.example.com>");
		assertEquals("sip:alice@sipp.example.com", address.getURI().toString());
		assertEquals("\"Alice Smith\" <sip:alice@sipp.example.com>", address.toString());
	}

	@Test
	public void inviteWithBodyAndItsResponse() throws Exception {
		String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\n";
		SipRequest invite = (SipRequest) parse("INVITE sip:bob@127.0.0.1:5070 SIP/2.0\n"
		        + "v: SIP/2.0/UDP 127.0.0.1:5080;branch=z9hG4bK77;rport\n"
		        + "max-forwards: 70\nf: <sip:alice@example.com>;tag=1a\nTO: sip:bob@example.com\n"
		        + "i: abc@127.0.0.1\nCSeq: 1 INVITE\nc: application/sdp\nX-Seat: 12, 13\nl: " + sdp.length() + "\n\n" + sdp);
		assertEquals("INVITE", invite.getMethod());
		assertEquals("z9hG4bK77", ((ViaHeader) invite.getHeader("Via")).getHop(0).getParameter("branch"));
		assertEquals("1a", invite.getHeader("From").getParameter("tag"));
		assertEquals("application/sdp", invite.getHeader("Content-Type").getValue());
		assertEquals("12, 13", invite.getHeader("X-Seat").getValue());
		assertEquals(sdp, new String(invite.getBody()));
		SipRequest again = (SipRequest) parse(new String(invite.format()));
		assertEquals(invite.getHeader("Call-ID").getValue(), again.getHeader("Call-ID").getValue());
		assertEquals(sdp, new String(again.getBody()));

		SipResponse ok = invite.createResponse(200);
		ok.setBody(sdp.getBytes());
		SipResponse parsed = (SipResponse) parse(new String(ok.format()));
		assertEquals(200, parsed.getStatusCode());
		assertEquals("OK", parsed.getReasonPhrase());
		assertEquals(ok.getHeader("To").getParameter("tag"), parsed.getHeader("To").getParameter("tag"));
	}

	@Test
	public void registerChallengedAndAnswered() throws Exception {
		SipResponse challenge = (SipResponse) parse("SIP/2.0 401 Unauthorized\nVia: SIP/2.0/TCP 127.0.0.1:5080;branch=z9hG4bK1\n"
		        + "WWW-Authenticate: Digest realm=\"cinema.example\", nonce=\"4f2a\", qop=\"auth,auth-int\", algorithm=MD5\n"
		        + "Content-Length: 0\n\n");
		WWWAuthenticateHeader www = (WWWAuthenticateHeader) challenge.getHeader("WWW-Authenticate");
		assertEquals("cinema.example", www.getRealm());
		assertEquals("4f2a", www.getNonce());
		assertEquals(2, www.getQopValues().size());
		assertTrue(www.toString().startsWith("WWW-Authenticate: Digest realm=\"cinema.example\",qop="));

		String response = "0123456789abcdef0123456789abcdef";
		SipRequest register = (SipRequest) parse("REGISTER sip:cinema.example SIP/2.0\nCSeq: 2 REGISTER\n"
		        + "Authorization: Digest username=\"alice\", realm=\"cinema.example\", nonce=\"4f2a\", uri=\"sip:cinema.example\", "
		        + "response=\"" + response + "\", qop=auth, nc=00000001, cnonce=\"9c\"\n\n");
		AuthorizationHeader auth = (AuthorizationHeader) register.getHeader("Authorization");
		assertEquals(response, auth.getResponse());
		assertEquals("00000001", auth.getNc());
		assertEquals("auth", auth.getQop());
		assertTrue(auth.toString().startsWith("Authorization: Digest username=\"alice\",realm="));
		AuthorizationHeader reparsed = (AuthorizationHeader) SipParser.getParser(auth.toString()).SipHeader(true);
		assertEquals(response, reparsed.getResponse());
	}

	@Test
	public void parametersPrintOnce() throws Exception {
		ContentTypeHeader type = (ContentTypeHeader) SipParser.getParser("Content-Type: multipart/mixed;boundary=abc\r\n").SipHeader(true);
		assertEquals("Content-Type: multipart/mixed;boundary=abc\r\n", type.toString());
	}

	@Test
	public void malformedMessagesRaiseParseException() throws Exception {
		String[] bad = { "INVITE sip:bob@host SIP/2.0\n\u0001\n\n", "SIP/2.0 200 OK\nContent-Length: 10\n\nshort", "\u0000\u00ff" };
		for (int i = 0; i < bad.length; i++) {
			try {
				parse(bad[i]);
				fail(bad[i]);
			} catch (ParseException expected) {
			}
		}
		assertNull(parse(""));
	}
}
