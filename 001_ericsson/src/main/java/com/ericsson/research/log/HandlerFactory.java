package com.ericsson.research.log;

/**
 * A factory for creating Handler objects from a classname.
 *
 */
public class HandlerFactory
{
	private HandlerFactory() {}

	/**
	 * Creates a new handler of specified type.
	 *
	 * @param classname  The name of the class to instantiate.
	 * @param loglevel   The log level for this handler.
	 * @param filt   The filter to assign to this handler.
	 * @return           The new handler or null upon any problems (i e, handler class not found).
	 */
	public static Handler createHandler(String classname, LogLevel loglevel, String filt)
	{
		Handler log_handler = null;

		try
		{
			Class myClass = Class.forName(classname);
			Object o;
			o = myClass.newInstance();

			// A class that is not a Handler throws ClassCastException here and is caught below,
			// giving null.
			log_handler = (Handler)o;

			if( loglevel != null ) {
				log_handler.setDebugLevel(loglevel);
			}

			if( filt != null ) {
				IFilter filter;

				// A filter class that fails to load discards the handler as well, returning null
				// rather than an unfiltered handler.
				filter = (IFilter)Class.forName(filt).newInstance();
				log_handler.setFilter(filter);
			}
		}
		catch ( Exception e )
		{
			/*
			* Any problem fails silently and null is returned.
			*/
			log_handler = null;
		}

		return log_handler;
	}
}
