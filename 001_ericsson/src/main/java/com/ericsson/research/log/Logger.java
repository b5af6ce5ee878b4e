package com.ericsson.research.log;

import com.ericsson.research.util.Observable;

/**
 * The main class of this library, used by applications to log statements. This
 * class supports observers and will dispatch LogEvent objects when logging.
 * 
 * @see LogEvent
 */
public class Logger extends Observable
{
	
	/**
	 * The name of this logger, usually named after the package and/or classname
	 * from which it is used.
	 */
	private String name;
	
	/**
	 * The initial loglevel for a new logger, the lowest (all messages).
	 */
	private LogLevel level = LogLevel.Debug;
	
	/**
	 * Protected constructor used to create a new
	 * logger. Creating loggers is supposed to be done
	 * using the LoggerFactory, not using the loggers
	 * constructor.
	 * 
	 * @param classname the name of the class of this Logger.
	 * @see LoggerFactory
	 */
	protected Logger ( final String classname )
	{
		super( 0 );
		this.name = classname;
	}
	
	/**
	 * Create an event to dispatch on this logger instance
	 * on a log event.
	 * 
	 * @param msg The logmessage to dispatch.
	 */
	private void dispatch ( final LogMessage msg )
	{
		LogEvent evt = new LogEvent( msg, name );
		
		/*
		 * Actually dispatch the log event
		 */
		notifyObservers( evt );
	}
	
	/**
	 * Sets this loggers minimum log level. Only log messages
	 * having higher log levels are dispatched by this logger.
	 * 
	 * @param lev the minimum log level.
	 */
	public void setLevel ( LogLevel lev )
	{
		// The level is applied on each call; a null level makes every log method throw.
		this.level = lev;
	}

	/**
	 * Log a message telling that application flow has entered
	 * a specific part of code, can be used at entering scope
	 * or method/function. Log level is info.
	 * 
	 * @param where Scope descriptor, typically a function name.
	 */
	public void entering(String where)
	{
		info( "Entering " + where );
	}
	
	/**
	 * Logs a message telling that the application flow is exiting a
	 * scope or method. Log level is info.
	 * 
	 * @param where Scope descriptor, typically a function name.
	 */
	public void leaving(String where)
	{
		info( "Leaving " + where );
	}

	/**
	 * Log message with debug log level.
	 * 
	 * @param message the message.
	 */
	public void debug ( String message )
	{
		// The logger level acts as a ceiling: only levels at or below it pass, so a logger set to
		// None (0) drops everything and Debug (5) passes everything.
		if ( level.compare( LogLevel.Debug ) >= 0 )
		{
			LogMessage logMsg = new LogMessage( message, LogLevel.Debug );
			dispatch( logMsg );
		}
	}
	
	/**
	 * Log message with info log level.
	 * 
	 * @param message the message.
	 */
	public void info ( String message )
	{
		if ( level.compare( LogLevel.Info ) >= 0 )
		{
			LogMessage logMsg = new LogMessage( message, LogLevel.Info );
			dispatch( logMsg );
		}
	}
	
	/**
	 * Log message with warning log level.
	 * 
	 * @param message the message.
	 */
	public void warning ( String message )
	{
		if ( level.compare( LogLevel.Warning ) >= 0 )
		{
			LogMessage logMsg = new LogMessage( message, LogLevel.Warning );
			dispatch( logMsg );
		}
	}
	
	/**
	 * Log message with error log level.
	 * 
	 * @param message the message.
	 */
	public void error ( String message )
	{
		if ( level.compare( LogLevel.Error ) >= 0 )
		{
			LogMessage logMsg = new LogMessage( message, LogLevel.Error );
			dispatch( logMsg );
		}
	}
	
	/**
	 * Log message with fatal log level.
	 * 
	 * @param message the message.
	 */
	public void fatal ( String message )
	{
		if ( level.compare( LogLevel.Fatal ) >= 0 )
		{
			LogMessage logMsg = new LogMessage( message, LogLevel.Fatal );
			dispatch( logMsg );
		}
	}

	/**
	 * This method is used to log a java Exception object. This will
	 * generate a logmessage with prefix "Exception in", the given
	 * name and the message of the exception, and will call
	 * printStackTrace on the exception. Log level is error.
	 * 
	 * @param message prepend to exception.
	 * @param e the exception object to print debug for.
	 * @see #catched(String, Throwable)
	 */
	public void catched ( String message, Exception e )
	{
		// Logged at Error level; the stack trace goes to standard output or error only when Error
		// passes.
		if ( level.compare( LogLevel.Error ) >= 0 )
		{
			// A null e throws NullPointerException before anything is dispatched.
			LogMessage logMsg = new LogMessage( "Exception in " + message + ", message:" + e.getMessage(), LogLevel.Error );
			dispatch( logMsg );
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to log a java Throwable object. This will
	 * generate a logmessage with prefix "Exception caught:", the given
	 * message and the message of the throwable, and will call
	 * printStackTrace on the throwable. Log level is error.
	 * 
	 * @param message prependto throwable.
	 * @param e the Throwable object to print debug for.
	 */
	public void catched ( String message, Throwable e )
	{
		if ( level.compare( LogLevel.Error ) >= 0 )
		{
			LogMessage logMsg = new LogMessage("Exception caught: " + message + " ; " + e.getMessage(), LogLevel.Error );
			dispatch( logMsg );
			e.printStackTrace();
		}
	}
	
	/**
	 * Function for logging Thread objects used to show thread
	 * information in the log. Log level is info.
	 * 
	 * @param msg the dump message.
	 * @param t the thread object to dump.
	 */
	public void dumpThread ( String msg, Thread t )
	{
		if ( level.compare( LogLevel.Info ) >= 0 )
		{
			// t.toString() is evaluated, so a null thread throws.
			LogMessage logMsg = new LogMessage( msg + ": " + t.toString(), LogLevel.Info );
			dispatch( logMsg );
		}
	}
	
}
