package com.ericsson.research.log;

/**
 * Converts a LogEvent to the single line that a handler pushes.
 */
public interface IFormatter
{

	/**
	 * Returns a formatted version of a logevent.
	 * 
	 * @param event
	 *          the event to format.
	 * @return the formatted string.
	 */
	public String format( LogEvent event );
}
