/*
 * Captures System.out while logging through the logger named tickets.Job. It checks that only the
 * info call prints, as one line made of a millisecond timestamp, any text, then the logger name
 * and the message.
 */
package com.ericsson.research.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerFactoryTest
{
	@Test
	public void loggerConfiguredByPropertiesXmlWritesFormattedLinesAtItsLevel() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut( new PrintStream( out, true, "UTF-8" ) );
		try
		{
			Logger log = LoggerFactory.getLogger( "tickets.Job" );
			log.debug( "below the logger's level" );
			log.info( "seat booked" );
		}
		finally
		{
			// Restored in finally so a failing logger call cannot leave the stream redirected for
			// later tests.
			System.setOut( console );
		}
		String[] lines = out.toString( "UTF-8" ).split( "\\r?\\n" );
		assertEquals( 1, lines.length );
		assertTrue( lines[0], lines[0].matches(
				"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .* tickets\\.Job: seat booked" ) );
	}
}
