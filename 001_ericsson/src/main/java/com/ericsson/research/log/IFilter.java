package com.ericsson.research.log;

/**
 * This interface defines the contract of a filter. Handlers can be given a
 * filter, for custom observing of the debug log; only messages accepted by
 * the filter are pushed by the handler.
 * 
 * So if you would need a filter for only those lines beginning by '#SIP' you
 * would implement this interface to return true only on those lines.
 */
public interface IFilter
{

	/**
	 * Method for calling the filter, it returns true if the log line matches
	 * the filter.
	 * 
	 * @param o
	 *          the log message.
	 * @return true if log matches, false if not
	 */
	public boolean accept( Object o );

}
