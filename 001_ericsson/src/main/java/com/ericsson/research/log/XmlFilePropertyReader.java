package com.ericsson.research.log;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlFilePropertyReader
{

	public void restore( LoggerRegistry registry ) 
	{
	
		try
		{

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser saxp = spf.newSAXParser();

			/*
			 * If this line throws, then we fail silently to use defaults
			 */
			saxp.parse( this.getClass().getResourceAsStream( "/properties.xml" ), new PropertyFileSAXHandler( registry ) );

		}
		catch ( Exception e )
		{
			/*
			 * We're just going to silently fail and let the defaults live for a while
			 * longer...
			 */
		}

	}
}
