package com.ericsson.research.log;

/**
 * A factory for creating an IFormatter implementation from
 * a class name.
 *
 */
public class FormatterFactory
{
	private FormatterFactory() {}

	/**
	 * Returns null when the class cannot be loaded or instantiated, or does not implement
	 * IFormatter; callers must treat null as keeping the current formatter.
	 */
	protected static IFormatter createFormatter(String classname)
	{
		IFormatter formatter = null;
		Object o;

		try
		{
			Class myClass = Class.forName(classname);
			// Requires a public no-argument constructor.
			o = myClass.newInstance();

			if( o instanceof IFormatter ) {
				formatter = (IFormatter)o;
			}
		}
		catch ( Exception e )
		{
			/*
			* We can fail silently returning null, no formatter is
			* a valid choice.
			*/
		}
		
		return formatter;
	}
}
