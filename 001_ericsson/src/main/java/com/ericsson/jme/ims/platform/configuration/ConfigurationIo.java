package com.ericsson.jme.ims.platform.configuration;

import com.ericsson.jme.ims.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class contains methods for storing IMS configuration information in the
 * operating system's persistent storage via J2ME RMS.
 *
 * Since J2ME RMS does not support hierarchical databases, the app configs
 * are stored in separate record stores and an overview record store is used
 * to keep track of them. This is the record store structure:
 *
 *  app ID A --> record store R1
 *  app ID B --> "deleted"
 *  app ID C --> record store R2
 *  ...
 *  app ID X --> record store R3
 *
 * Record store R1 contains app ID A's configuration, record store R2 contains
 * app ID C's configuration and so on. Record store R3 and others will be
 * created if needed in order to accommodate all app configurations.
 * If an app configuration is deleted, the corresponding app ID will be marked
 * as "deleted", but the app ID will not be deleted, to indicate that there
 * once was a configuration, but that it has been deleted and should not be
 * read from the JAD/manifest.
 */
public final class ConfigurationIo {
    
    /**
     * One generator is shared by all calls. It only supplies the random suffix that keeps newly
     * generated record store names apart.
     */
    private static final Random random = new Random();
    
    
    /**
     * Private constructor prevents instantiation.
     */
    private ConfigurationIo() {
    }
    
    
    /**
     * Stores an application configuration in persistent storage.
     *
     * @param appConfig The configuration to store.
     * @param appId     The ID of the application. Used as a key when reading
     *                  the config from persistent storage.
     * @throws RecordStoreException When an error occurred during communication
     *                              with the record store.
     */
    public static void writeAppConfigToPersistentStorage(
            AppConfig appConfig, String appId) throws RecordStoreException {
        Log.debug("ConfigurationIo.writeAppConfigToPersistentStorage(): "
                + "Storing configuration, app ID: " + appId);
        
        // Read record store names from persistent storage
        final Hashtable recordStoreNames = loadRecordStoreNames();
        
        // Get name of record store containing config of interest
        String recordStoreName = (String) recordStoreNames.get(appId);
        
        // A "deleted" marker is treated like a missing entry, so writing after a delete gets a new
        // store name. It does not reuse the old one.
        if (recordStoreName == null || "deleted".equals(recordStoreName)) {
            // No previous config for this app ID, generate new
            // record store name and store the name in the
            // record store name map.
            
            // Use at most the last 15 characters of the app ID as the
            // first part of the record store name.
            if (appId.length() > 15) {
                // The last 15 characters are kept, not the first. App IDs with a common prefix
                // then stay apart. For example, a 20 character ID keeps characters 5 to 19.
                recordStoreName = appId.substring(appId.length() - 15);
            } else {
                recordStoreName = appId;
            }
            
            // Add final random part to prevent name clashes
            recordStoreName += Integer.toString(random.nextInt());
            
            // The suffix from nextInt() can be negative, so the name may contain a '-'. For
            // example, "myapp" plus -123 gives "myapp-123".
            Log.debug("ConfigurationIo.writeAppConfigToPersistentStorage(): "
                    + "generating new record store name: \""
                    + recordStoreName + "\".");
            
            // Store name of record store in hashtable
            recordStoreNames.put(appId, recordStoreName);
            
            // Write hashtable back to persistent storage
            saveRecordStoreNames(recordStoreNames);            
        } else {
            // Overwrite previous config
            Log.debug("ConfigurationIo.writeAppConfigToPersistentStorage(): "
                    + "Overwriting previous config file, record store name \""
                    + recordStoreName + "\".");
            
            // Delete old record store (never mind if it doesn't exist)
            try {
                // The old store is deleted and recreated, not updated in place. This leaves
                // exactly one record in it, which is what the read path relies on.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (RecordStoreNotFoundException e) {
                // Do nothing
            }
        }
        
        // Write configuration to the record store
        RecordStore recordStore = null;
        // The name map has already been saved at this point. If the write below fails, the app ID
        // points at a store that may not exist.
        try {
            // Open/create record store for storing configuration
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            
            // Convert config to byte array
            final byte[] data = serializeAppConfig(appConfig);
            
            // Write config
            recordStore.addRecord(data, 0, data.length);
        } finally {
            // The store is closed even when serialization or addRecord throws. This keeps the open
            // count balanced.
            if (recordStore != null) {
                // Close record store
                recordStore.closeRecordStore();
            }
        }
        
        // This is reached only if every step above completed without an exception.
        Log.debug("ConfigurationIo.writeAppConfigToPersistentStorage(): "
                + "Config successfully written.");
    }
    
    
    /**
     * Reads application configuration from persistent storage.
     *
     * @param appId The ID of the application to load the configuration for.
     * @return      The loaded configuration.
     * @throws RecordStoreException     When an error occurred during
     *                                  communication with the record store.
     * @throws IllegalArgumentException When a config for the given app ID
     *                                  was not found.
     */
    public static AppConfig readAppConfigFromPersistentStorage(String appId)
            throws RecordStoreException, IllegalArgumentException {
        // An app ID that is unknown and one that was deleted both end in the
        // IllegalArgumentException below.
        Log.debug("ConfigurationIo.readAppConfigFromPersistentStorage(): "
                + "Reading configuration, app ID: " + appId);
        
        // Read record store names from persistent storage
        final Hashtable recordStoreNames = loadRecordStoreNames();
        
        // Get name of record store containing config of interest
        final String recordStoreName = (String) recordStoreNames.get(appId);
        
        // The "deleted" marker must be checked here. Otherwise it would be opened as if it were a
        // real record store name.
        if (recordStoreName == null || "deleted".equals(recordStoreName)) {
            // No record store for this app ID
            throw new IllegalArgumentException(
                    "Record store not found in persistent storage: appId");
        }
        
        // Read config from record store
        RecordStore recordStore = null;
        // The store is opened with create=false, so a store that has gone missing raises
        // RecordStoreNotFoundException, not an empty read.
        try {
            // Open record store containing config
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            
            // Get enumeration with single config
            RecordEnumeration enumeration =
                    recordStore.enumerateRecords(null, null, false);
            
            // Get config
            final byte[] data = enumeration.nextRecord();
            
            // Only the first enumerated record is read. The write path keeps exactly one record
            // per config store.
            Log.debug("ConfigurationIo.readAppConfigFromPersistentStorage(): "
                    + "Config successfully read.");
            
            // Convert record store data to app config
            return deserializeAppConfig(data);
        } finally {
            // The finally block runs after deserializeAppConfig returns, so the store is closed on
            // both success and failure.
            if (recordStore != null) {
                // Close record store
                recordStore.closeRecordStore();
            }
        }
    }
    
    
    /**
     * Deletes a stored configuration.
     *
     * @param appId     The ID of the application config to delete.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    public static void removeAppConfigFromPersistentStorage(String appId)
            throws RecordStoreException {
        // The marker is written even when the app ID had no entry. Later manifest lookups for that
        // ID are then blocked as well.
        Log.debug("ConfigurationIo.removeAppConfigFromPersistentStorage(): "
                + "Removing configuration, app ID: " + appId);
        
        // Read record store names from persistent storage
        final Hashtable recordStoreNames = loadRecordStoreNames();
        
        // Get name of record store containing config of interest
        final String recordStoreName = (String) recordStoreNames.get(appId);
        
        // Mark name as deleted in hashtable (but don't delete it, to
        // indicate that there once was a config, but that it has now
        // been deleted so it must not be read from the JAD/manifest)
        recordStoreNames.put(appId, "deleted");
        
        // Write hashtable back to persistent storage
        saveRecordStoreNames(recordStoreNames);
        
        // Delete, if existing
        try {
            // When the entry was missing, recordStoreName is null at this point, and the outcome
            // depends on what RMS does with a null name.
            RecordStore.deleteRecordStore(recordStoreName);
            // This log line is reached only when deleteRecordStore returns normally.
            Log.debug("ConfigurationIo.removeAppConfigFromPersistentStorage(): "
                    + "Configuration deleted.");
        } catch (RecordStoreNotFoundException e) {
            // Nothing to delete
            Log.debug("ConfigurationIo.removeAppConfigFromPersistentStorage(): "
                    + "Nothing to delete.");
        }
    }
    
    
    /**
     * Returns true if the specified app has an associated stored configuration.
     *
     * @param appId     The ID of the application.
     * @return          True if the application has an associated stored
     *                  configuration, false otherwise.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    public static boolean isConfigurationInPersistentStorage(String appId)
            throws RecordStoreException {
        // Read record store names from persistent storage
        final Hashtable recordStoreNames = loadRecordStoreNames();
        
        // Get name of record store containing config of interest
        final String recordStoreName = (String) recordStoreNames.get(appId);
        
        // Missing and "deleted" both count as "not stored".
        return recordStoreName != null && !"deleted".equals(recordStoreName);
    }
    
    
    /**
     * Returns a vector containing the IDs of all applications for which
     * there is a configuration stored in persistent storage.
     * Applications which have their configurations deleted (i e marked as
     * "deleted") are not included.
     *
     * @return  A vector of application IDs (strings)
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    public static Vector getAppIdsOfStoredConfigs() throws RecordStoreException {
        // Read record store names from persistent storage
        final Hashtable recordStoreNames = loadRecordStoreNames();
        
        // Iterate over record store names, creating vector of names
        // that are not marked as deleted.
        final Vector appIds = new Vector();
        // Hashtable key order is not defined, so the resulting vector has no stable order.
        final Enumeration keys = recordStoreNames.keys();
        while (keys.hasMoreElements()) {
            // Keys are always Strings, because only String app IDs are ever put into the map.
            final String appId = (String) keys.nextElement();
            final String recordStoreName =
                    (String) recordStoreNames.get(appId);

            // Include appId only if not marked as "deleted"
            if (!"deleted".equals(recordStoreName)) {
                // Each key is unique within a Hashtable, so no app ID is added twice.
                appIds.addElement(appId);
            }
        }
        // The vector is empty if the map store does not exist.
        return appIds;
    }
    
    
    /**
     * Returns true if the IMS config associated with the given app ID has
     * been deleted from persistent storage.
     * The returned value indicates whether the app ID is marked as
     * "deleted" in the app ID -> record store name mapping.
     *
     * @param appId The ID of the application.
     * @return true if the associated config has been deleted, false otherwise.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    public static boolean hasConfigurationBeenDeleted(String appId)
                throws RecordStoreException {
        
        // Read record store names from persistent storage
        final Hashtable recordStoreNames = loadRecordStoreNames();
        
        // Get name of record store containing config of interest
        final String recordStoreName = (String) recordStoreNames.get(appId);
        
        // Returns true only for the exact marker. It returns false both for IDs that were never
        // seen and for IDs that are stored.
        return "deleted".equals(recordStoreName);
    }    
    
    
    /**
     * Stores a map of app IDs to record store names, so that record store names
     * do not have to be generated.
     * @param recordStoreNames A hash table containing the app ID -> record
     *                         store name mapping.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    private static void saveRecordStoreNames(Hashtable recordStoreNames)
            throws RecordStoreException {
        
        // The whole map is rewritten on every change. Delete followed by create keeps the
        // "app_ids" store at a single record.
        Log.debug("ConfigurationIo.writeRecordStoreNameMap() "
                + "Storing record store names: " + recordStoreNames);
        
        // Delete old record store (never mind if it doesn't exist)
        try {
            // If the process stops between this delete and the write below, the whole map is lost
            // and loads return an empty table.
            RecordStore.deleteRecordStore("app_ids");
        } catch (RecordStoreNotFoundException e) {
            // Do nothing
        }
        
        // Write record store names
        RecordStore recordStore = null;
        // The format is int count, then count pairs of UTF strings. loadRecordStoreNames reads the
        // same layout back, so the two must change together.
        try {
            // The map of app ID -> record store name is written as the
            // number of entries followed by one pair of app ID and
            // record store name per entry, all stored as a single record.
            
            // Open (or create, if not existing) record store
            recordStore = RecordStore.openRecordStore("app_ids", true);
            
            // OutputStream buffer used to prepare data for writing
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            
            // Wrap buffer in a data stream, making it possible to write
            // various data types.            
            DataOutputStream dataOutputStream
                    = new DataOutputStream(outputStream);
            
            // Write number of mappings
            dataOutputStream.writeInt(recordStoreNames.size());
            
            // Write mapping pairs
            final Enumeration keys = recordStoreNames.keys();
            // The count is written before the entries, so the map must not change while it is
            // being enumerated.
            while (keys.hasMoreElements()) {
                final String appId = (String) keys.nextElement();
                final String recordStoreName =
                        (String) recordStoreNames.get(appId);
                // writeUTF throws UTFDataFormatException for strings longer than 65535 encoded
                // bytes. That exception is handled by the IOException path below.
                dataOutputStream.writeUTF(appId);
                dataOutputStream.writeUTF(recordStoreName);
            }
            
            // Write data to record store
            recordStore.addRecord(
                    outputStream.toByteArray(), 0, outputStream.size());
        } catch (IOException e) {
            // An IOException from the in-memory buffer is turned into an unchecked exception, so
            // callers only see RecordStoreException.
            final String errorMessage = "Got an IOException when writing to"
                    + " a ByteArrayOutputStream, this should not happen";
            Log.error(errorMessage, e);
            // Any IOException raised here, including one from an oversized string, surfaces as a
            // RuntimeException.
            throw new RuntimeException(errorMessage);
        } finally {
            // The store is closed even when the write fails.
            if (recordStore != null) {
                // Close record store
                recordStore.closeRecordStore();
            }
        }
    }    
    
    
    /**
     * Loads the map of app IDs to record store names.
     * This is used to look up names of record stores containing
     * configuration data for the given app IDs.
     * @return A table which can look up names of record stores containing
     *         configuration information for a given app ID.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    private static Hashtable loadRecordStoreNames() throws RecordStoreException {
        // The outer try-finally closes the store on every return path below. The early returns
        // happen before the store is opened.
        RecordStore recordStore = null;
        try {
            try {
                // create=false: a store that does not exist means no config has ever been saved.
                recordStore = RecordStore.openRecordStore("app_ids", false);
            } catch (RecordStoreNotFoundException e) {
                // Record store does not exist - this should be ok,
                // it means no app configs have been stored.
                // Create an empty hashtable instance so that later logic
                // still works.
                return new Hashtable();
            } catch (RecordStoreFullException e) {
                // This should not happen - won't create a record store
                Log.error("Out of space for record store when opening "
                        + "it for readin, this should not happen.", e);
                // Returning an empty map here makes callers treat every app as unconfigured.
                return new Hashtable();
            }
            
            // Get enumeration with all records
            RecordEnumeration enumeration =
                    recordStore.enumerateRecords(null, null, false);
            
            // Get mappings
            final byte[] data = enumeration.nextRecord();
            
            // Convert mapping bytes to hashtable
            try {
                // This layout must match saveRecordStoreNames: int count, then pairs of UTF
                // strings.
                final ByteArrayInputStream inputStream
                        = new ByteArrayInputStream(data);
                final DataInputStream dataInputStream
                        = new DataInputStream(inputStream);
                
                // Read number of name mappings
                final int n = dataInputStream.readInt();
                
                // n is used only as the initial capacity. A negative count makes this constructor
                // throw IllegalArgumentException.
                final Hashtable recordStoreNames = new Hashtable(n);

                // Read name pairs into hashtable
                for (int i = 0; i < n; i++) {
                    // A truncated record raises EOFException, which falls into the IOException
                    // branch and gives an empty map.
                    final String appId = dataInputStream.readUTF();
                    final String recordStoreName = dataInputStream.readUTF();
                    recordStoreNames.put(appId, recordStoreName);
                }
                
                // If there were duplicate app IDs, the later pair overwrites the earlier one.
                return recordStoreNames;  
            } catch (IOException e) {
                // Corrupt data is logged and treated as an empty map. The exception is not passed
                // on.
                Log.error("IOException when reading from ByteArrayInputStream,"
                        + " this should not happen.", e);
                return new Hashtable();
            }
        } finally {
            if (recordStore != null) {
                // Close record store
                recordStore.closeRecordStore();
            }
        }
    }
    
    
    /**
     * Converts a record store byte array to an AppConfig object.
     */
    private static AppConfig deserializeAppConfig(byte[] data) {
        // The layout must mirror serializeAppConfig: a class name as UTF, then the nested string
        // arrays.
        try {
            // Read AppConfig object from byte array
            final ByteArrayInputStream inputStream
                    = new ByteArrayInputStream(data);
            // Corrupt or truncated data causes an IOException, which becomes a RuntimeException
            // below.
            final DataInputStream dataInputStream
                    = new DataInputStream(inputStream);
            
            // Read AppConfig class name and content as strings
            final String className = dataInputStream.readUTF();
            // The class name is read first, because the converter needs it to rebuild the right
            // AppConfig type.
            final String[][] content = readStringArrays(dataInputStream);
            
            // Convert to AppConfig object
            return AppConfigUtil.stringArrayToAppConfig(className, content);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so readAppConfigFromPersistentStorage only
            // declares RecordStoreException.
            final String errorMessage = "Got an IOException when reading from"
                    + " a ByteArrayOutputStream, this should not happen";
            Log.error(errorMessage, e);
            // A RuntimeException here goes straight past the RecordStoreException handlers in
            // ConfigurationManager.
            throw new RuntimeException(errorMessage);
        }
    }
    
    
    /**
     * Converts an AppConfig object to a record store byte array.
     */
    private static byte[] serializeAppConfig(AppConfig appConfig) {
        // The order of the writes below defines the stored format that deserializeAppConfig reads.
        try {
            // Convert AppConfig to a couple of strings
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The byte stream is not closed. The in-memory buffer needs no close.
            DataOutputStream dataOutputStream
                    = new DataOutputStream(outputStream);
            // The class name is written before the content, because the reader needs it to pick
            // the type.
            dataOutputStream.writeUTF(appConfig.getClassName());
            // Layout: int outer count, then for each inner array an int length followed by that
            // many UTF strings. For example, {{"a","b"},{}} is written as 2, 2, "a", "b", 0.
            writeStringArrays(AppConfigUtil.appConfigToStringArray(appConfig),
                    dataOutputStream);
            
            // Return as byte array
            return outputStream.toByteArray();
        } catch (IOException e) {
            // Any IOException from the buffer, such as one from an oversized UTF string, is
            // rethrown unchecked.
            final String errorMessage = "Got an IOException when writing to"
                    + " a ByteArrayOutputStream, this should not happen";
            Log.error(errorMessage, e);
            throw new RuntimeException(errorMessage);
        }
    }
    
    
    /**
     * Writes an array of string arrays.
     *
     * @param data              Array of string arrays to write.
     * @param dataOutputStream  Output stream to write to.
     * @throws IOException      Thrown when something went wrong when writing.
     */
    private static void writeStringArrays(
            String[][] data, DataOutputStream dataOutputStream)
                throws IOException {
        // Write the number of string arrays
        dataOutputStream.writeInt(data.length);
        
        // Write the string arrays
        for (int i = 0; i < data.length; i++) {
            // A null inner array or element would throw NullPointerException here. Nulls cannot be
            // stored in this format.
            String[] array = data[i];
            // The inner length is written before the strings, so the reader can size its array.
            dataOutputStream.writeInt(array.length);
            for (int j = 0; j < array.length; j++) {
                // Each string is limited to 65535 encoded bytes by writeUTF.
                dataOutputStream.writeUTF(array[j]);
            }
        }
    }
    
    
    /**
     * Reads an array of string arrays.
     *
     * @param  dataInputStream The stream to read from.
     * @return The read array of arrays of strings.
     * @throws IOException     Thrown when something went wrong when reading.
     */
    private static String[][] readStringArrays(
            DataInputStream dataInputStream) throws IOException {
        // Read number of string arrays
        int n = dataInputStream.readInt();
        
        // Read string arrays
        String[][] array = new String[n][];
        // n comes from the stored data. A negative value fails earlier, at the array allocation.
        for (int i = 0; i < n; i++) {
            // Each inner array carries its own length, so the rows may have different lengths.
            int m = dataInputStream.readInt();
            String[] innerArray = new String[m];
            for (int j = 0; j < m; j++) {
                // The strings are read in the same order writeStringArrays wrote them.
                innerArray[j] = dataInputStream.readUTF();
            }
            // Each inner array is fully read before it is stored in the outer array.
            array[i] = innerArray;
	}
		
	// A record with zero outer arrays gives an empty String[0][].
	return array;
    }
}
