package com.ericsson.research.log;

/**
 * A log information object passed to observers of a logger.
 * 
 * @see Logger
 * @see LogMessage
 */
public class LogEvent
{

	/**
	 * Either field may be null when the protected constructor is used without the setters.
	 */
	private LogMessage logMessage = null;

	private String sender = null;

	protected LogEvent()
	{
	}

	/**
	 * Construct a new log event encapsulating a log message a source.
	 * 
	 * @param m
	 *          the log message.
	 * @param s
	 *          the source (logger name).
	 */
	public LogEvent(final LogMessage m, final String s)
	{
		logMessage = m;
		sender = s;
	}

	/**
	 * Sets the log message.
	 * 
	 * @param msg
	 *          the log message.
	 */
	public void setLogMessage(final LogMessage msg)
	{
		logMessage = msg;
	}

	/**
	 * Retrieves the log message.
	 * 
	 * @return the log message.
	 */
	public LogMessage getLogMessage()
	{
		return this.logMessage;
	}

	/**
	 * Sets the sender (logger name).
	 * 
	 * @param s
	 *          the logger name.
	 */
	public void setSender(final String s)
	{
		this.sender = s;
	}

	/**
	 * Retrieves the sender (logger name).
	 * 
	 * @return the sender (logger name).
	 */
	public String getSender()
	{
		return this.sender;
	}
}
