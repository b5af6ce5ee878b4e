package com.ericsson.research.settings;

/**
 * Identifies a setting by a unique identification string.
 */
public interface ISettingIdentification
{
	/**
	 * Settings are matched by exact, case-sensitive equality of this string.
	 */
	public String getUniqueIdentification();
}
