package com.ericsson.research.log;

/**
 * A log message with its level, timestamp and thread information.
 * 
 * 
 */
public class LogMessage
{

	private String message = null;

	private LogLevel level = null;

	private long timestamp;

	private String threadInfo;

	private int activeCount;

	/**
	 * A private constructor, used to initialize a logmessage.
	 */
	private LogMessage()
	{
		/*
		 * Grab a timestamp
		 */
		timestamp = System.currentTimeMillis();

		/*
		 * Grab thread information
		 */
		threadInfo = Thread.currentThread().toString();

		/*
		 * Get the active thread count
		 */
		activeCount = Thread.activeCount();
	}

	/**
	 * Constructs and initializes a new log message object.
	 * 
	 * @param msg
	 *          the message.
	 * @param level
	 *          the level of this log message.
	 */
	public LogMessage(final String msg, final LogLevel level)
	{
		this();

		this.level = level;
		message = msg;
	}

	/**
	 * Creates a logmessage from an exception, getting the message from the
	 * exception argument.
	 * 
	 * @param e
	 *          the exception to log.
	 * @param level
	 *          the log level of this message.
	 */
	public LogMessage(final Exception e, final LogLevel level)
	{
		// e must not be null, since its class and message are read below.
		this();

		this.level = level;
		/*
		 * The message is the exception class name followed by its message
		 */
		message = e.getClass().getName() + ": " + e.getMessage();
	}

	/**
	 * Retrieves the message of the logmessage.
	 * 
	 * @return the message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Retrieves log level of this message.
	 * 
	 * @return the log level of this message.
	 */
	public LogLevel getLogLevel()
	{
		return level;
	}

	/**
	 * Gets the timestamp, i e time of creation of the log message object.
	 * 
	 * @return the timestamp.
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Returns the thread information for the thread that created this logmessage.
	 * 
	 * @return a string with thread information.
	 */
	public String getThreadInfo()
	{
		return threadInfo;
	}

	/**
	 * Retrieves the number of active threads at the point in time when this log
	 * message was created.
	 * 
	 * @return the number of active threads.
	 */
	public int getActiveCount()
	{
		return activeCount;
	}

}
