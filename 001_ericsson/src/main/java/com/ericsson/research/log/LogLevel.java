package com.ericsson.research.log;

/**
 * Encapsulation of log levels in a single class. Log levels are immutable
 * enumerals.
 */
public class LogLevel
{

	/**
	 * Larger numbers are more verbose; compare relies on this ordering.
	 */
	public static final LogLevel Debug = new LogLevel(5);

	public static final LogLevel Info = new LogLevel(4);

	public static final LogLevel Warning = new LogLevel(3);

	public static final LogLevel Error = new LogLevel(2);

	public static final LogLevel Fatal = new LogLevel(1);

	public static final LogLevel None = new LogLevel(0);

	/**
	 * Immutable after construction; the six constants are the only instances, so identity
	 * comparison is reliable.
	 */
	private int level;

	/**
	 * Private constructor, creates a new immutable log level having a given
	 * level.
	 * 
	 * @param lev
	 *          the level of the LogLevel.
	 */
	private LogLevel(final int lev)
	{
		level = lev;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		String msg = "Unknown";
		switch (level)
		{
		case 0:
			msg = "None";
			break;

		case 1:
			msg = "Fatal";
			break;

		case 2:
			msg = "Error";
			break;

		case 3:
			msg = "Warning";
			break;

		case 4:
			msg = "Info";
			break;

		case 5:
			msg = "Debug";
			break;

		default:
			msg = "Unknown";
			break;
		}
		return msg;
	}

	/**
	 * Must be declared after the constants it lists, since static initializers run in textual
	 * order.
	 */
	private static final LogLevel[] levels =
	{ Debug, Info, Warning, Error, Fatal, None };

	/**
	 * Retrieves the LogLevel corresponding to a string description,
	 * ignoring case.
	 * 
	 * @param str
	 *          the string to use in creation.
	 * @return the logevel for the given string.
	 */
	public static LogLevel valueOf(String str)
	{
		for (int j = 0; j < levels.length; j++)
		{
			if (levels[j].toString().equalsIgnoreCase(str))
			{
				return levels[j];
			}
		}
		throw new IllegalArgumentException("Could not create LogLevel object from string " + str);
	}

	/**
	 * Compares this instance with another instance to test whether the log levels
	 * are higher or lower. More verbose levels (Debug being the highest) have a
	 * higher numerical representation.
	 * 
	 * @param level
	 *          a reference to the comparand (object to compare this to).
	 * @return a negative number if this is lower level than the compared
	 *         instance, 0 if equal, a positive number if this is higher than the
	 *         compared.
	 */
	public int compare(final LogLevel level)
	{
		// Difference of the numbers, e.g. Info.compare(Error) is 4-2=2.
		return this.level - level.level;
	}
}
