/*
 * Writes each log entry to standard output as the level, the component in braces, and the message,
 * padding or trimming fields so that lines align.
 */
package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;

/**
 * Logs to System.out in a neatly formatted way.
 */

public class StandardOutLogger	extends
						AbstractLogger
{
	
	public StandardOutLogger(ServiceDescriptor sd){
		super(sd);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ericsson.research.warp.spi.AbstractLogger#doLog(java.lang.String, com.ericsson.research.warp.api.Logger.Level, java.lang.String)
	 */
	@Override
	protected	void doLog(String component, Logger.Level logLevel, String string) {
		StringBuffer out = new StringBuffer(43 + string.length());
		// A four-character level name gets a leading space so it lines up with five-character
		// names.
		if (logLevel.toString().length() == 4)
			out.append(" ");
		out.append(logLevel.toString());
		out.append(" {");

		// Components of 30 or more characters become "..." plus their last 27 characters, so this
		// field is never wider than 30 characters.
		if (component.length() >= 30)
		{
			out.append("...");
			out.append(component.substring(component.length() - 27));
		}
		else
			out.append(component);

		out.append("} ");
		out.append(string);
		System.out.println(out.toString());
	}
}
