/*
 * Turns a log event into one text line: a timestamp in a fixed time zone, then thread info, active
 * thread count, sender and message.
 */
package com.ericsson.research.log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class StandardFormatter implements IFormatter
{

	/**
	 * Returns a formatted version of a logevent.
	 * 
	 * @param event
	 *          the event to format.
	 * @return the formatted string.
	 */
	public String format( LogEvent event )
	{
		
		String sender = event.getSender();
		StringBuffer sb = new StringBuffer();
		
		long timestamp = event.getLogMessage().getTimestamp();
		
		// The zone is fixed, so printed times do not follow the device's default zone.
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT+1" ) );
		cal.setTime( new Date( timestamp ) );
		
		// Calendar months start at zero, hence the +1; milliseconds are padded by adding 1000 and
		// dropping the first digit, e.g. 5 becomes 1005, then 005.
		sb.append( 	cal.get( Calendar.YEAR) + "-" +
				twoDigits( cal.get( Calendar.MONTH) + 1 ) + "-" +
				twoDigits( cal.get( Calendar.DATE) ) + " " +
				twoDigits( cal.get( Calendar.HOUR_OF_DAY) ) + ":" +
				twoDigits( cal.get( Calendar.MINUTE) ) + ":" +
				twoDigits( cal.get( Calendar.SECOND) ) + "." +
				( "" + ( 1000 + timestamp % 1000 ) ).substring( 1 ) );
		
		// Result looks like "2020-01-02 03:04:05.567 <thread> <activeCount> <sender>:
		// <message>".
		StringBuffer msg = sb.append( " " ).append( event.getLogMessage().getThreadInfo() ).append(" ").
		append( event.getLogMessage().getActiveCount() ).append(" ").
		append( sender ).append( ": " ).append( event.getLogMessage().getMessage() );

		return msg.toString();
		
	}

	/**
	 * Pads values below ten with one zero, e.g. 7 gives 07.
	 */
	private static String twoDigits( int val )
	{

		if( val < 10 )
			return "0" + val;
		else
			return "" + val;
	}
}
