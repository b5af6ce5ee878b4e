package com.ericsson.ijcu;

import javax.microedition.rms.RecordStore;

/**
 * Class used for managing the settings for presence.
 * 
 */
public class IjcuPresenceManagement
{
	/**
	 * Saves the description of this user's content in RMS.
	 * 
	 * @param presRuleAUID
	 *            the description of this own user's content
	 */
	public static void setPresRuleAUID(String presRuleAUID)
	{
		// Each key is its own record store.
		saveSetting("Pres-rule-AUID", presRuleAUID);
	}

	/**
	 * Saves the user's presence list.
	 * 
	 * @param presentityListTag
	 *            the user's presence list
	 */
	public static void setPresentityListTag(String presentityListTag)
	{
		saveSetting("Presentity-listTag", presentityListTag);
	}

	/**
	 * Appends a new record each time rather than replacing, so the store keeps every value ever
	 * saved.
	 */
	private static void saveSetting(String key, String newValue)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(key, true);
			try
			{
				byte[] bytes = newValue.getBytes();
				rs.addRecord(bytes, 0, bytes.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
