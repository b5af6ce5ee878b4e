package com.ericsson.research.log;

/**
 * A Handler which logs messages to the standard console output.
 * 
 * @see java.lang.System#out
 */
public class ConsoleHandler extends Handler
{
	public ConsoleHandler( LogLevel level, IFilter filter, IFormatter formatter )
	{
		super( level, filter, formatter );
	}
	
	public ConsoleHandler()
	{
		super();
	}
	
	public void pushLogMessage( String msg )
	{
		System.out.println( msg );
	}

	/**
	 * Any two ConsoleHandler instances compare equal, since all of them write to the same
	 * System.out; a subclass instance is never equal to a ConsoleHandler.
	 */
	public boolean equals( Object obj )
	{
		if ( obj == null )
			return false;
		
		if ( this != obj && obj.getClass() != getClass() )
			return false;
		
		return true;
	}

	/**
	 * Constant hash kept consistent with equals, which treats every ConsoleHandler as equal.
	 */
	public int hashCode()
	{
		return 4711;
	}

}
