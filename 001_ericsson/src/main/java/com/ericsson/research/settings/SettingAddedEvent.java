/*
 * Event for an added setting, which only this package can create.
 */
package com.ericsson.research.settings;

public class SettingAddedEvent extends SettingEvent
{
   SettingAddedEvent(String message, ISetting setting)
   {
      super(message, setting);
   }
   


}
