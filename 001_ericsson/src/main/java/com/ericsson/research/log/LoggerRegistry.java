package com.ericsson.research.log;

import java.util.Hashtable;

/**
 * A class for storing loggers by class name, used in the log
 * framework for retrieving existing logger by name.
 * 
 * @see Logger
 */
public class LoggerRegistry
{
	private Hashtable loggers = null;

	private LogLevel defaultLevel;

	protected LoggerRegistry()
	{
		// Set before restore, which may change it; with no configuration, new loggers default to
		// None and log nothing.
		defaultLevel = LogLevel.None;
		loggers = new Hashtable();

		XmlFilePropertyReader propreader;

		try
		{
			propreader = new XmlFilePropertyReader( );
			// Configuration is applied during construction, before any logger is handed out.
			propreader.restore( this );
		}
		catch ( NoClassDefFoundError e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets default loglevel for new loggers,
	 * this can be used for temporarily
	 * overriding the log levels for all loggers,
	 * e g during development or field bug
	 * tracking or resolution.
	 * 
	 * @param loglevel the new default log level
	 */
	protected final void setDefaultLevel( LogLevel loglevel )
	{
		this.defaultLevel = loglevel;
	}

	/**
	 * Gets a Logger instance for a class denoted by a class name. Constructs the
	 * logger with the default level and places it into the logger registry if
	 * it does not exist yet.
	 * 
	 * @param classname
	 *          the name of the class to get logger for.
	 * @return the logger instance for the specified class.
	 */
	protected final Logger getLogger(final String classname)
	{
		/*
		 * If there is no logger defined yet for the classname we will create
		 * a new logger and apply default settings.
		 */
		if (!loggers.containsKey(classname))
		{
			Logger log = new Logger(classname);
			log.setLevel(defaultLevel);

			loggers.put(classname, log);
		}

		return (Logger) loggers.get(classname);

	}

	/**
	 * Creates a logger only if none exists yet; an existing logger keeps its current level.
	 */
	protected final void configureLogger(final String classname, final LogLevel loglevel)
	{
		if (!loggers.containsKey(classname))
		{
			Logger log = new Logger(classname);
			log.setLevel(loglevel);

			loggers.put(classname, log);
		}
	}

}
