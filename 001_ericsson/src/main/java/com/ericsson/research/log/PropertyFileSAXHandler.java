package com.ericsson.research.log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Applies the logger configuration to a registry while the XML is being read, so element order
 * matters: handlers attach to the most recent logger element.
 */
public class PropertyFileSAXHandler extends DefaultHandler
{
	private LoggerRegistry registry;

	private String currentClassName;

	private boolean inDefaults;
	private LogLevel defaultLoggerLevel;
	private LogLevel defaultHandlerLevel;

	private boolean inOverride;
	private LogLevel overrideLoggerLevel;
	private LogLevel overrideHandlerLevel;

	protected PropertyFileSAXHandler( LoggerRegistry registry )
	{
		this.currentClassName = null;
		this.registry = registry;
		
		this.inDefaults = false;
		this.inOverride = false;
		
		this.defaultHandlerLevel = LogLevel.Debug;
		this.defaultLoggerLevel = LogLevel.Debug;
	}

	/**
	 * Element names are matched ignoring case.
	 */
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{

		if ( qName.equalsIgnoreCase( "defaults" ) )
		{
			inDefaults = true;
		}
		else if ( qName.equalsIgnoreCase( "override" ) )
		{
			inOverride = true;
		}

		else if ( qName.equalsIgnoreCase( "logger" ) )
		{
			/*
			 * We are processing a logger Get the attributes, if not OK throw a
			 * SAXException
			 */

			String class_name = null;
			String loglevel = null;

			class_name = attributes.getValue( "classname" );
			if ( class_name == null )
			{
				throw new SAXException( "Element <class> is missing required attribute \"name\"." );
			}
			else
			{
				currentClassName = class_name;
			}
			
			/*
			 * Are we overriding in override?
			 */
			if ( overrideLoggerLevel != null )
			{
				this.registry.configureLogger( currentClassName, overrideLoggerLevel );
			}
			
			/*
			 * Is there a logger level?
			 * Then use it.
			 */
			else if ( ( loglevel = attributes.getValue( "loglevel" ) ) != null )
			{
				try
				{
					LogLevel level = LogLevel.valueOf( loglevel );
					registry.configureLogger( class_name, level );
				}
				catch ( IllegalArgumentException e )
				{
					/*
					* For now default to using what we got in the defaults section
					*/
					registry.configureLogger( class_name, this.defaultLoggerLevel);
				}
			}
			else
			{
				registry.configureLogger( class_name, this.defaultLoggerLevel );
			}

		}
		else if ( qName.equalsIgnoreCase( "handler" ) )
		{
			String handler_name = null;
			String handler_loglevel = null;
			String handler_filter = null;
			String formatter = null;
			
			Handler handler_instance = null;

			/*
			 * Sanity check attributes and grab values
			 */
			handler_name = attributes.getValue( "classname" );
			if ( handler_name == null )
			{
				throw new SAXException( "Element <handler> is missing required attribute \"classname\"." );
			}

			handler_filter = attributes.getValue( "filter" );

			/*
			 * If we are overriding in this file, use this! Then not using the default
			 * or anything specifically set for the handler
			 */
			if ( overrideHandlerLevel != null )
			{
				handler_instance = HandlerFactory.createHandler( handler_name, this.overrideHandlerLevel, handler_filter );
			}
			/*
			 * Otherwise read the debug level for this handler and if not present use
			 * the default.
			 */
			else if ( ( handler_loglevel = attributes.getValue( "loglevel" ) ) != null )
			{
				try
				{
					LogLevel level = LogLevel.valueOf( handler_loglevel );
					handler_instance = HandlerFactory.createHandler( handler_name, level, handler_filter );
				}
				catch ( IllegalArgumentException e )
				{
					/*
					* For now default to DEBUG
					*/
					handler_instance = HandlerFactory.createHandler( handler_name, LogLevel.Debug, handler_filter );
				}
			}
			else
			{
				handler_instance = HandlerFactory.createHandler( handler_name, this.defaultHandlerLevel, handler_filter );
			}

			// A handler that cannot be created is skipped silently.
			if ( handler_instance != null )
			{
				
				if ( ( formatter = attributes.getValue( "formatter" ) ) != null )
				{
					IFormatter frm = FormatterFactory.createFormatter( formatter );
					// An unloadable formatter leaves the handler's StandardFormatter in place.
					if( frm != null )
					{
						handler_instance.setFormatter( frm );
					}
				}
				// A handler is attached to the last logger element seen; before any logger
				// element, it is created but not attached.
				if ( currentClassName != null )
				{
					registry.getLogger( currentClassName ).addObserver( handler_instance );
				}
			}

		}
		else if ( qName.equalsIgnoreCase( "loggers" ) && inDefaults )
		{
			try
			{
				// A missing loglevel attribute passes null, which does not match any level, so
				// Debug is used.
				defaultLoggerLevel = LogLevel.valueOf( attributes.getValue( "loglevel" ) );
			}
			catch ( IllegalArgumentException e )
			{
				defaultLoggerLevel = LogLevel.Debug;
			}
		}
		else if ( qName.equalsIgnoreCase( "handlers" ) && inDefaults )
		{
			try
			{
				defaultHandlerLevel = LogLevel.valueOf( attributes.getValue( "loglevel" ) );
			}
			catch ( IllegalArgumentException e )
			{
				defaultHandlerLevel = LogLevel.Debug;
			}
		}
		else if ( qName.equalsIgnoreCase( "loggers" ) && inOverride )
		{
			try
			{
				overrideLoggerLevel = LogLevel.valueOf( attributes.getValue( "loglevel" ) );
			}
			catch ( IllegalArgumentException e )
			{
				overrideLoggerLevel = LogLevel.Debug;
			}
			
			if ( overrideLoggerLevel != null )
			{
				// Also changes the level of loggers created later through getLogger.
				this.registry.setDefaultLevel( overrideLoggerLevel );
			}
		}
		else if ( qName.equalsIgnoreCase( "handlers" ) && inOverride )
		{
			try
			{
				this.overrideHandlerLevel = LogLevel.valueOf( attributes.getValue( "loglevel" ) );
			}
			catch ( IllegalArgumentException e )
			{
				this.overrideHandlerLevel = LogLevel.Debug;
			}
		}
	}

	/**
	 * Function for ending element parsing.
	 * 
	 * @param uri
	 * @param localName
	 * @param qName
	 */
	public void endElement( String uri, String localName, String qName )
	{
		// Leaving a defaults or override block ends its scope for later loggers and handlers elements.
		if ( qName.equalsIgnoreCase( "defaults" ) )
		{
			inDefaults = false;
		}
		else if ( qName.equalsIgnoreCase( "override" ) )
		{
			inOverride = false;
		}
	}

	/**
	 * At the end of a document, we reset the parsing state and the default
	 * levels to debug.
	 */
	public void endDocument()
	{
		inDefaults = false;
		inOverride = false;
		
		this.defaultHandlerLevel = LogLevel.Debug;
		this.defaultLoggerLevel = LogLevel.Debug;
		
		this.currentClassName = null;
		
	}
}
