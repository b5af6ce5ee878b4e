/*
 * Record filter that decodes each candidate record as a Setting. It accepts the record only when
 * the identification name equals the given string exactly, with case counting.
 */
package com.ericsson.research.settings;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Matches records holding a setting with the given unique identification.
 */
final class SettingIdFilter implements RecordFilter
{
	private String settingId;

   public SettingIdFilter(SettingServer server, String ids)
   {	  
       this.settingId = ids;
   }
	
	public final boolean matches(byte[] candidate)
   {
		if(candidate == null)
      {
			return false;
      }
		
		try
      {	   
		   Setting readSetting = (Setting) Setting.valueOf(candidate);
		   
  		   if(readSetting == null)
         {
				return false;
         }
		   // An unknown name leaves the identification null, and the NullPointerException this
		   // raises is caught below, so the record is rejected.
		   if(!readSetting.getId().getUniqueIdentification().equals(settingId))
		   {
		      return false;
		   }
		}
      catch (IOException e)
      {
		   e.printStackTrace();
		   return false;
		}
      catch(NullPointerException e)
      {
         e.printStackTrace();
         return false;
      }

		return true;
	}
}
