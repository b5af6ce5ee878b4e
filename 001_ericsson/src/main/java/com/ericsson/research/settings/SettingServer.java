package com.ericsson.research.settings;

import com.ericsson.research.util.Observable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Server containing all settings made. Implemented as a singleton.
 */
public class SettingServer extends Observable
{
   /**
    * Created eagerly. init must be called before any storage method, or recordStore is null.
    */
   private static SettingServer instance = new SettingServer();
   
   private String dbName;   
   private RecordStore recordStore;
   
   /**
    * Private constructor of the singleton instance
    */
   private SettingServer()
   {
   }
   
   /**
    * Gets the singleton instance.
    */
   public static SettingServer getInstance()
   {
      return SettingServer.instance;
   }
   
   /**
    * Initiates the setting storage
    */
   public void init(String dbName) throws IOException
   {
      this.dbName = dbName;
      
      try
      {
         this.recordStore = RecordStore.openRecordStore(this.dbName, true);
      }
      catch(RecordStoreFullException e)
      {
         throw new IOException("Persistent storage is full.");
      }
      catch(RecordStoreNotFoundException e)
      {
         throw new IOException("Could not find settings on persistent storage");
      }
      catch(RecordStoreException e)
      {
         throw new IOException("Error with persistent storage");
      }
   }
      
   /**
    * Adds a setting to the server. If there already exist a setting with the same ISettingId,
    * then the setting will be overwritten.
    */
   public synchronized void addSetting(ISetting setting)
   {
      try
      {
         ISetting oldSetting = null;
         byte[] storeThis = setting.toByteArray();
         byte[] oldBytes = null;
         //Check if setting already exist and remove it
         if((oldSetting = this.getSetting(setting.getId())) != null)
         {
            oldBytes = oldSetting.toByteArray();
            // Removes every record with the same identification, not just the one found, so at
            // most one record per id remains after the add.
            this.deleteSetting(setting);
         }
         //Add the setting to storage
         // The new record goes to the end of the store with a new record id.
         try
         {
            this.recordStore.addRecord(storeThis, 0, storeThis.length);
         }
         catch(RecordStoreException e)
         {
            // Put the previous setting back so it is not lost
            if(oldBytes != null)
            {
               this.recordStore.addRecord(oldBytes, 0, oldBytes.length);
               this.notifyObservers(new SettingAddedEvent("Setting was added", oldSetting));
            }
            throw e;
         }
                  
         this.notifyObservers(new SettingAddedEvent("Setting was added", setting));         
      }
   	catch (RecordStoreNotOpenException e)
   	{
   		e.printStackTrace();
   	}
   	catch (RecordStoreFullException e)
   	{
   		e.printStackTrace();
   	}
   	catch (RecordStoreException e)
   	{
   		e.printStackTrace();
   	}
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }  

   /**
    * Gets the specific setting corresponding to the ISettingId id
    * 
    * @return The setting if it was found. null if no setting found 
    */
   public synchronized ISetting getSetting(ISettingIdentification id)
   {
      ISetting setting = null;
      
      try
      {

         if(this.recordStore.getNumRecords() > 0)
         {
            SettingIdFilter settingFilter = new SettingIdFilter(this, id.getUniqueIdentification());
            
            RecordEnumeration recordIterator;
            recordIterator = this.recordStore.enumerateRecords(settingFilter, null, false);
            
            while(recordIterator.hasNextElement())
            {
            	byte[] currentRecord = recordIterator.nextRecord();
            	if(currentRecord != null)
            	{
               	setting = Setting.valueOf(currentRecord);
            	}
            }
         }
      }
      catch (RecordStoreNotOpenException e)
   	{
   		e.printStackTrace();
   	}
   	catch (RecordStoreException e)
   	{
   		e.printStackTrace();
   	}
      catch (IOException e)
      {
         e.printStackTrace();
      }
      
      return setting;
   }

   /**
    * Gets all settings in the server.
    * Returns null if the storage holds no records.
    */
   public synchronized SettingEnumeration getSettings()
   {
      SettingEnumeration settingCollection = new SettingEnumeration();

      try
      {
         if(this.recordStore.getNumRecords() > 0)
         {
            byte[] currentRecord;
            RecordEnumeration recordIterator;
            recordIterator = this.recordStore.enumerateRecords(null, null, false);
            
            while(recordIterator.hasNextElement())
            {
            	currentRecord = recordIterator.nextRecord();
               if(currentRecord != null)
               {
                  // The cast assumes Setting.valueOf always returns a Setting.
                  settingCollection.addSetting((Setting) Setting.valueOf(currentRecord));
               }
            }
         }
         else
         {
            return null;
         }
      }
      catch (RecordStoreNotOpenException e)
   	{
   		e.printStackTrace();
   	}
   	catch (RecordStoreException e)
   	{
   		e.printStackTrace();
   	}
      catch(IOException e)
      {
      	e.printStackTrace();
      }
      
      return settingCollection;
   }

   /**
    * Closes the store and deletes it by name. recordStore keeps the closed handle, so init must
    * run again before further use.
    */
   public void deleteStorage(){
     try
      {
        if(this.recordStore != null)
        {
           this.recordStore.closeRecordStore();
        }
        RecordStore.deleteRecordStore(this.dbName);
      }
      catch(RecordStoreNotFoundException e)
      {
         e.printStackTrace();
      }
      catch(RecordStoreException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Delete a setting from the SettingServer.
    * 
    * @throws IOException will be thrown if the persistent storage isn't available
    */
   public void deleteSetting(ISetting setting) throws IOException
   {
      try
      {
         SettingIdFilter settingFilter = null;
         
         if(setting != null)
         {
            settingFilter = new SettingIdFilter(this, setting.getId().getUniqueIdentification());
         }
         RecordEnumeration recordIterator;
         // Record ids are taken from a snapshot enumeration (keepUpdated is false), so deleting
         // while iterating does not disturb it.
         recordIterator = this.recordStore.enumerateRecords(settingFilter, null, false);
         
         while(recordIterator.hasNextElement())
         {
            this.recordStore.deleteRecord(recordIterator.nextRecordId());
         }
      }         
      catch(RecordStoreException e)
      {
         e.printStackTrace();
         throw new IOException("Persistent storage not available");
      }

      if(setting != null)
      {
         this.notifyObservers(new SettingDeletedEvent("Setting was deleted", setting));         
      }
      else
      {
         this.notifyObservers(new SettingDeletedEvent("All settings was deleted", setting));
      }
   }
   
   
   /**
    * Deletes all settings from the SettingServer
    */
   public void deleteAllSettings() throws IOException
   {
      this.deleteSetting(null);
   }
   
   /**
    * Gets the number of settings stored in persistent storage
    * @throws IOException will be thrown if the persistent storage isn't available
    */
   public int getNrOfSettings() throws IOException
   {
      try
   	{
   		return this.recordStore.getNumRecords();
   	}
   	catch (RecordStoreNotOpenException e)
   	{
         throw new IOException("Could not read persistent data.");
   	}
   }
   
   /**
    * Closes the record store held by this class.
    */
   public void die()
   {
      if(this.recordStore != null)
      {
         try
         {
            this.recordStore.closeRecordStore();
         }
         catch (RecordStoreNotOpenException e)
         {
            e.printStackTrace();
         }
         catch (RecordStoreException e)
         {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Enumeration containing 0 or more settings.
    */
   public class SettingEnumeration implements Enumeration {
      /**
       * Filled once by getSettings and read in insertion order. position is the index of the last
       * returned element, with -1 meaning none yet.
       */
      private Vector settings;
      private int position = -1;

      private SettingEnumeration(){
         settings = new Vector();
      }

      public boolean hasMoreElements()
      {
         if(settings.size() > 0)
         {
            if(this.position + 1 < settings.size())
            {
               return true;
            }
            
            return false;
         }
         
         return false;
      }
      
      /**
       * Returns null when exhausted instead of throwing NoSuchElementException as the Enumeration
       * contract expects.
       */
      public Object nextElement() 
      {
         if(this.hasMoreElements())
         {
            this.position += 1;
            return this.settings.elementAt(this.position);
         }
         
         return null;
      }
      
      private void addSetting(Setting setting){
         settings.addElement(setting);
      }

      /**
       * Resets the enumerator.
       */
      public void reset()
      {
         this.position = -1;
      }
   }
}
