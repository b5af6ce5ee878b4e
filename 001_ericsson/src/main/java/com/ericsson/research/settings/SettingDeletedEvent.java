/*
 * Event for a deleted setting, which only this package can create.
 */
package com.ericsson.research.settings;

public class SettingDeletedEvent extends SettingEvent
{
   SettingDeletedEvent(String message, ISetting setting)
   {
      super(message, setting);
   }

}
