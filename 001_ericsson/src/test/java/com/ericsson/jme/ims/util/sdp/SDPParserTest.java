/*
 * Checks SDPParser against text written by SessionDescriptorImpl and MediaDescriptorImpl. A
 * session plus one media block, produced by createSdp, parses back to the same values. Session
 * attributes are written after the timing line. Each malformed input raises SDPParseException.
 */
package com.ericsson.jme.ims.util.sdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.jme.ims.core.SessionDescriptorImpl;
import com.ericsson.jme.ims.core.media.MediaDescriptorImpl;

import org.junit.Test;

public class SDPParserTest
{
	@Test
	public void descriptionsParseBackToWhatWasWritten() throws Exception
	{
		SessionDescriptorImpl session = new SessionDescriptorImpl( "sip:alice@cinema.example", "127.0.0.1" );
		session.setSessionName( "tickets" );
		session.addAttribute( "tool:x" );
		MediaDescriptorImpl media = new MediaDescriptorImpl( "message", 49200, "TCP/MSRP", "*", "127.0.0.1",
				new String[] { "AS:64" } );
		media.addAttributeInternal( "accept-types:text/plain" );
		media.setMediaDirection( 3 );

		// Session and media text are concatenated, so the parser sees one description whose only
		// m= block follows the session-level lines.
		SDPParser parser = new SDPParser( session.createSdp() + media.createSdp() );
		assertEquals( "alice", parser.getSessionOriginUserName() );
		assertEquals( "tickets", parser.getSessionName() );
		assertEquals( "tool:x", parser.getSessionAttributes().elementAt( 0 ) );
		assertEquals( 1, parser.getMediaCount() );
		MediaDescriptorImpl parsed = parser.getMediaDescriptor( 0 );
		// Comparing regenerated text checks every media field at once, including port, protocol,
		// format, attribute and direction.
		assertEquals( media.createSdp(), parsed.createSdp() );
		assertEquals( "127.0.0.1", parsed.getConnectionAddress() );
		assertArrayEquals( new String[] { "AS:64" }, parsed.getBandwidthInfo() );
		// An empty description is accepted and yields zero media instead of an exception.
		assertEquals( 0, new SDPParser( "" ).getMediaCount() );
	}

	@Test
	public void sessionAttributesFollowTheTimeLine()
	{
		SessionDescriptorImpl session = new SessionDescriptorImpl( "sip:alice@cinema.example", "127.0.0.1" );
		session.addAttribute( "tool:x" );
		String sdp = session.createSdp();
		// RFC 4566 orders the session level v o s i u e p c b t r z k a
		assertTrue( sdp, sdp.indexOf( "t=0 0\r\n" ) < sdp.indexOf( "a=tool:x\r\n" ) );
	}

	@Test
	public void malformedDescriptionsAreRefused()
	{
		// The cases are a non-numeric media port, a line without the key=value form, and a lone
		// origin line with too few fields.
		String[] malformed = { "v=0\r\nm=audio x RTP/AVP 0\r\n", "v=0\r\nbad line\r\n", "o=alice 1\r\n" };
		for ( int i = 0; i < malformed.length; i++ )
		{
			try
			{
				new SDPParser( malformed[i] );
				// Reached only when the constructor accepted the input, and the failure message
				// names that input.
				fail( malformed[i] );
			}
			catch ( SDPParseException expected )
			{
			}
		}
	}
}
