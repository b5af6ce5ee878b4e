package com.ericsson.research.log;

import com.ericsson.research.util.IObserver;

/**
 * This is the abstract superclass of all Handlers. A Handler is the consumer of
 * log messages. Examples of Handlers can be writing to console, file or over
 * HTTP post to an external server.
 * 
 * Handlers are implemented as observers, they are to be registered with a
 * Logger.
 * 
 * @see Logger
 * @see IObserver
 */
public abstract class Handler implements IObserver
{

	/**
	 * Null means every message above the level threshold is accepted.
	 */
	private IFilter filter = null;

	/**
	 * Null means the raw message text is pushed without formatting.
	 */
	private IFormatter formatter = null;

	/**
	 * The minimum debug level we are to log.
	 */
	private LogLevel debugLevel;

	/**
	 * Creates a handler with the given level, filter and formatter. Without a
	 * formatter the standard formatter is used.
	 */
	protected Handler(LogLevel level, IFilter filt, IFormatter formatter)
	{
		// The level is stored as given; a null level makes update fail with a
		// NullPointerException.
		debugLevel = level;

		if (filt != null)
			filter = filt;
		
		if (formatter != null)
			this.formatter = formatter;
		else
			this.formatter = new StandardFormatter();
	}

	/**
	 * Creates a handler logging at debug level with the standard formatter.
	 */
	protected Handler()
	{
		// Debug is the most verbose level, so by default every message passes the level check.
		debugLevel = LogLevel.Debug;
		formatter = new StandardFormatter();
	}

	/**
	 * Initializes the Handler to a minimum log level. Only log records of at
	 * least this level will be consumed by this Handler.
	 * 
	 * @param level
	 *          the minimum log level to accept.
	 */
	public void setDebugLevel(LogLevel level)
	{
		debugLevel = level;
	}

	/**
	 * Sets the filter to apply to log messages from the observed loggers.
	 * 
	 * @param filt
	 *          the IFilter implementation defining the filter algorithm.
	 */
	public void setFilter(IFilter filt)
	{
		filter = filt;
	}

	
	/**
	 * Sets a formatter to use to format the log message.
	 * If null is provided then no formatting will happen.
	 * 
	 * @param formatter
	 */
	public void setFormatter( IFormatter formatter )
	{
		this.formatter = formatter;
	}
	
	/**
	 * Handles new log messages from logger instances. Upon recieving the
	 * message, this method will log the message to the device/application
	 * specific way as defined by pushLogMessage.
	 * 
	 * @param source
	 *          an object reference to the Logger issuing the log message.
	 * @param msg
	 *          the log event to publish.
	 * @see #pushLogMessage(String)
	 */
	public void update(final Object source, final Object msg)
	{

		try
		{
			LogEvent logEvt = (LogEvent) msg;
			LogMessage logMsg = logEvt.getLogMessage();
			boolean accepted = false;

			/*
			 * Handler processing is only done for logmessages with a level higher
			 * than the handlers minimum level.
			 */
			if (debugLevel.compare(logMsg.getLogLevel()) >= 0)
			{

				/*
				 * If no filter is set we just accept the message immediately
				 */
				if (filter == null)
				{
					accepted = true;
				}
				/*
				 * Otherwise we let the filter decide whether the message should be
				 * presented to the handler or not
				 */
				else
				{
					// The filter sees only the raw message string, not the level or the sender.
					accepted = filter.accept(logMsg.getMessage());
				}
			}
			else
			{
				/*
				 * If not accepted here there's no need to call the filter, return
				 * immediately.
				 */
				accepted = false;
			}

			if (accepted)
			{
				/*
				 * If we have a formatter we use it.
				 */
				if( formatter == null )
				{
					pushLogMessage( logEvt.getLogMessage().getMessage() );
				} else {
					// The formatter receives the whole event, so it can include the timestamp,
					// thread and sender.
					pushLogMessage( formatter.format( logEvt ) );
				}
			}

		}
		catch (ClassCastException e)
		{
			/*
			 * Messages that are not log events are ignored.
			 */
		}

	}

	/**
	 * Method for pushing the log message. This method will be implemented
	 * differently between handlers.
	 * 
	 * @param msg
	 */
	public abstract void pushLogMessage( String msg );

}
