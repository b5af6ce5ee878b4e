/*
 * Holds a message and the setting it concerns, both fixed at construction. The protected
 * constructor limits creation to subclasses and this package.
 */
package com.ericsson.research.settings;

public class SettingEvent
{
   private String message;
   private ISetting setting;
   
   protected SettingEvent(String message, ISetting setting)
   {
      this.message = message;
      this.setting = setting;
   }

   public String getMessage()
   {
      return this.message;
   }
   
   public ISetting getSetting()
   {
      return this.setting;
   }
}
