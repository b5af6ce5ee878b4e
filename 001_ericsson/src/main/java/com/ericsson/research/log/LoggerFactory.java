package com.ericsson.research.log;

/**
 * A logger factory class, used to retrieve or create loggers by name.
 */
public class LoggerFactory
{
	private static LoggerRegistry registry = null;
	
	/**
	 * Returns a Logger instance for a class denoted by a class name.
	 * Creates the logger registry on first use.
	 * 
	 * @param classname the name of the class of the logger.
	 */
	public synchronized static Logger getLogger ( String classname )
	{
		if( registry == null)
			registry = new LoggerRegistry();
		return registry.getLogger ( classname );
	}
}
