/*
 * Round-trips two body parts through MimeCodec: they are encoded under a random boundary, then
 * decoded against the multipart content type built from that same boundary. The test checks that
 * both parts come back in order, each with its Content-Type header and its bytes.
 */
package com.ericsson.jme.ims.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ericsson.jme.ims.core.MessageBodyPartImpl;
import com.ericsson.jme.ims.core.MessageImpl;
import com.ericsson.jme.ims.platform.configuration.AppConfig;

import org.junit.Test;

public class MimeCodecTest
{
	private final MessageImpl message = new MessageImpl( new AppConfig( "com.ericsson.TicketsClient" ), 1 );

	@Test
	public void multipartBodyDecodesToThePartsEncoded()
	{
		MessageBodyPartImpl sdp = part( "application/sdp", "v=0\r\n" );
		// The XML content contains CRLF followed by "--x", which looks like the start of a
		// delimiter line, so decoding has to split only on the real random boundary.
		MessageBodyPartImpl xml = part( "application/xml", "<a>\r\n--x</a>" );
		String boundary = MimeCodec.createRandomBoundary();
		String contentType = MimeCodec.createMessageContentType( boundary );
		assertEquals( "multipart/mixed;boundary=" + boundary, contentType );

		MessageBodyPartImpl[] parts = MimeCodec.decodeMessageBodyParts( message, null, contentType,
				MimeCodec.encodeMessageBodyParts( new MessageBodyPartImpl[] { sdp, xml }, boundary ) );
		assertEquals( 2, parts.length );
		assertEquals( "application/sdp", parts[0].getHeader( "Content-Type" ) );
		assertArrayEquals( sdp.getContent(), parts[0].getContent() );
		assertEquals( "application/xml", parts[1].getHeader( "Content-Type" ) );
		assertArrayEquals( xml.getContent(), parts[1].getContent() );
	}

	/**
	 * Builds a part owned by the shared message, with Content-Type set through setHeaderInternal
	 * and the content stored as platform-charset bytes.
	 */
	private MessageBodyPartImpl part( String type, String content )
	{
		MessageBodyPartImpl part = new MessageBodyPartImpl( message );
		part.setHeaderInternal( "Content-Type", type );
		part.setContent( content.getBytes() );
		return part;
	}
}
