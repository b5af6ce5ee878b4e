package com.ericsson.research.settings;

import java.io.IOException;

/**
 * Setting definitions
 */

public interface ISetting
{
	/**
	 * Gets the ISettingIdentification of this setting
	 * 
	 * @return The ISettingIdentification of this setting.
	 */
	public ISettingIdentification getId();

	
	/**
	 * Gets the value of this setting
	 * 
	 * @return The value of this setting.
	 */
	public String getValue();
	
	
	/**
	 * Replaces this setting's identification and value with those read from data written by
	 * toByteArray.
	 */
	public void fromByteArray(byte[] data) throws IOException;

	/**
	 * Encodes the identification and value so that fromByteArray or a valueOf can read them back.
	 */
	public byte[] toByteArray() throws IOException;
}
