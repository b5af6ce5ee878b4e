package com.ericsson.jme.ims.platform.configuration;

import com.ericsson.jme.ims.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * This class handles loading of IMS application configurations from persistent
 * storage and from the JAD/manifest. A singleton instance of this class will
 * keep in-memory copies of all IMS application configs loaded from persistent
 * storage or the JAD/manifest.
 *
 * The configurations loaded from the JAD/manifest will be read-only, while
 * the ones added by
 * {@link ConfigurationManager#storeConfigInRegistry(AppConfig, String)} will be
 * written to persistent storage and be allowed to change.
 */
public final class ConfigurationManager {
    
    /** Singleton instance */
    private static ConfigurationManager instance = null;
    
    /** 
     * Table containing all IMS application configurations, looked up on
     * application ID. The configurations are on object form.
     */
    private Hashtable registeredConfigs;
    
    /** Table containing all IMS application configurations defined in the
     * JAD/manifest, the configurations on object form.
     */
    private Hashtable manifestConfigs;
    
    
    /**
     * Private constructor makes sure instantiation only takes place within
     * this class, forcing the use of the singleton pattern.
     */
    private ConfigurationManager() {
	// Cache of IMS application configurations
	registeredConfigs = new Hashtable();

        // Read IMS application configurations from JAD/manifest into a
        // separate table, which is preserved so it can be used when
        // IMS application configurations are removed/updated.
        manifestConfigs = new Hashtable();
        // Manifest configs are numbered from 1. Scanning stops at the first index that has no app
        // ID.
        int appIndex = 1;
        boolean done = false;
        // Skipped invalid entries still advance appIndex, so one bad entry does not end the scan.
        while (!done) {
            Log.debug("ConfigurationManager.ConfigurationManager() "
                    + "Looking for IMS application config in JAD/manifest, "
                    + "index " + appIndex);

            // Duplicate app IDs are resolved first-wins. The duplicate's config is not even
            // parsed.
            try {
                // Get config from JAD/manifest
                String appId = AppConfigUtil.getAppIdFromAppProperties(
                        appIndex);
                // A null app ID marks the end of the numbered manifest entries.
                if (appId != null) {
                    // The lookup runs before parsing, so a duplicate entry is never validated.
                    if (manifestConfigs.containsKey(appId)) {
                        // The config at the earlier index stays in effect.
                        Log.warn("ConfigurationManager.ConfigurationManager() "
                                + "Multiple configs for app ID " + appId
                                + " found in JAD/manifest, only one will be used");
                    } else {
                        // Save config for application ID in table
                        AppConfig appConfig =
                                AppConfigUtil.getAppConfigFromAppProperties(
                                        appIndex);
                        // Only configs that parsed successfully are added to the table.
                        manifestConfigs.put(appId, appConfig);

                        // Log configuration
                        logConfig(appId, appConfig);
                    }
                } else {
                    // No more configs in JAD/manifest
                    done = true;
                }
            } catch (ImsAppConfigException ex) {
                // IMS config in JAD/manifest contains error, ignore
                Log.debug("ConfigurationManager.ConfigurationManager() "
                        + "Invalid config, skipping.", ex);
            } catch (IllegalArgumentException ex) {
                // IMS config in JAD/manifest contains strange error,
                // partially ignore (i e don't read rest of the IMS configs)
                Log.debug("ConfigurationManager.ConfigurationManager() "
                        + "Invalid config, exiting.", ex);
                // break skips appIndex++ and ends the scan. Entries after this index are never
                // read.
                break;
            }

            // The index advances after both success and ImsAppConfigException.
            appIndex++;
        }

        // This is logged both when the scan ends normally and after the break.
        Log.debug("ConfigurationManager.ConfigurationManager() "
                + "Config not found, done reading from JAD/manifest");
    }
    
    
    /**
     * Returns the singleton instance of the ConfigurationManager.
     */
    public static synchronized ConfigurationManager getInstance() {
        // Lazy creation happens under the class lock, so the manifest is scanned only once.
        if (instance == null) {
            // The constructor reads every manifest entry, so the first call is the expensive one.
            instance = new ConfigurationManager();
        }
        // The same instance is returned for the life of the class.
        return instance;
    }
    
    
    /**
     * Stores an IMS application configuration. If an application configuration
     * has already been stored for the same application ID, it will be
     * overwritten.
     * @param appConfig The configuration of the application.
     * @param appId  The ID of the application.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    public final synchronized void storeConfigInRegistry(
            AppConfig appConfig, String appId)
            throws RecordStoreException {
        
        // The cache is updated before the write. If persistence throws, the in-memory copy still
        // holds the new config.
        Log.debug("ConfigurationManager.storeConfig(): "
                + "Storing configuration.");

        // Write configuration to log
        logConfig(appId, appConfig);
        
        // Add to memory cache
        registeredConfigs.put(appId, appConfig);
        
        // Add to persistent storage
        ConfigurationIo.writeAppConfigToPersistentStorage(appConfig, appId);
    }
    
    
    /**
     * Returns true if the configuration for the given application ID is
     * present in the registry.
     * @param appId The ID of the application.
     * @return true if the configuration is in the registry, false otherwise.
     */
    public final synchronized boolean isApplicationConfiguredInRegistry(String appId) {
        // Check cache
        if (registeredConfigs.containsKey(appId)) {
            // A cache hit is answered without touching persistent storage.
            return true;
        }
        
        // Check persistent storage
        try {
            // A stored config takes priority over the manifest.
            if (ConfigurationIo.isConfigurationInPersistentStorage(appId)) {
                // True is returned before the "deleted" marker is checked. Stored and deleted are
                // mutually exclusive.
                return true;
            }
        } catch (RecordStoreException ex) {
            // Should not happen, but if it does, log error and continue
            Log.warn("Error when reading from persistent storage, ignoring",
                    ex);
        }
        
        // Check if the config has previously been deleted, and therefore must
        // not be read from the manifest.
        try {
            // A "deleted" marker hides the manifest config. This keeps a removed config from
            // coming back.
            if (ConfigurationIo.hasConfigurationBeenDeleted(appId)) {
                // A read error in either check above falls through, so on errors the manifest
                // config can still count.
                return false;
            }
        } catch (RecordStoreException ex) {
            // Should not happen, but if it does, log error and continue
            Log.warn("Error when reading from persistent storage, ignoring",
                    ex);
        }
        
        // Check cache of configs defined in JAD/manifest
        if (manifestConfigs.containsKey(appId)) {
            // A manifest config counts only if it is not shadowed by a stored config or a
            // "deleted" marker.
            return true;
        }

        // Not present
        return false;
    }
    

    /**
     * Returns the registered configuration for the given application ID.
     * If there is no configuration for the provided application ID, an
     * IllegalArgumentException will be thrown.
     *
     * @param appId The ID of the application.
     * @return      An AppConfig object representing the registry information
     *              associated with the application ID. Will be equal to the
     *              one registered.
     */
    public final synchronized AppConfig getConfigFromRegistry(String appId) {
        // Check cache
        if (registeredConfigs.containsKey(appId)) {
            // A cached config is returned even if storage has changed since it was cached.
            return (AppConfig) registeredConfigs.get(appId);
        }

        // Check persistent storage
        try {
            // Lookup order is: cache, then persistent storage, then the "deleted" marker, then the
            // manifest.
            if (ConfigurationIo.isConfigurationInPersistentStorage(appId)) {
                // Read config from persistent storage
                Log.debug("Configuration cache miss for app ID " + appId
                        + ", reading config from file system");
                // The config is cached after it is read, so later calls skip storage.
                AppConfig appConfig =
                        ConfigurationIo.readAppConfigFromPersistentStorage(appId);

                // Store config in cache
                registeredConfigs.put(appId, appConfig);

                // Log configuration
                logConfig(appId, appConfig);

                // Return config
                return appConfig;
            } else if (ConfigurationIo.hasConfigurationBeenDeleted(appId)) {
                // Config deleted, must not be read from the JAD/manifest
                throw new IllegalArgumentException("No registry found for " +
                    "appId, config deleted: " + appId);
            }
        } catch (RecordStoreException e) {
            // Ignore exception, proceed to try to read the config from the
            // JAD/manifest.
            Log.warn("Exception while reading from persistent storage, "
                    + "ignoring", e);
        }

        // Check cache of configs defined in JAD/manifest
        AppConfig appConfig = (AppConfig) manifestConfigs.get(appId);
        // Manifest configs reach this point only when storage has neither a config nor a "deleted"
        // marker, or when storage raised an error.
        if (appConfig != null) {
            // The manifest object itself is cached and returned, not a copy.
            Log.debug("ConfigurationManager.getConfig() "
                    + "Config defined in JAD/manifest");

            // Store in cache so no reading will have to be done next time
            registeredConfigs.put(appId, appConfig);
            
            // Log configuration
            logConfig(appId, appConfig);

            // Return config
            return appConfig;
        }

        // Throw exception
        throw new IllegalArgumentException("No registry found for appId: "
                + appId);
    }
      

    /**
     * Removes an IMS application configuration from persistent storage.
     * @param appId The Id of the application to remove.
     * @throws RecordStoreException When an error occurred during
     *                              communication with the record store.
     */
    public final synchronized void unconfigureInRegistry(String appId)
            throws RecordStoreException {
        // Nothing happens if the app is not configured. A manifest-only config is still marked
        // "deleted" by the removal.
        if (isApplicationConfiguredInRegistry(appId)) {
            // The cache entry is removed before the storage update, so later reads go through the
            // "deleted" check.
            registeredConfigs.remove(appId);
            // This writes the "deleted" marker, which also blocks the manifest config for this ID.
            ConfigurationIo.removeAppConfigFromPersistentStorage(appId);
        }
    }
    
    
    /**
     * Returns all IMS application ids for which configuration is stored.
     */
    public final Vector getConfiguredAppIdsInRegistry() {
        // Read from persistent storage
        Vector appIds;
        // This method is not synchronized, unlike the others in this class.
        try {
            // The result holds only IDs that have a stored config.
            appIds = ConfigurationIo.getAppIdsOfStoredConfigs();
        } catch (RecordStoreException ex) {
            // Shouldn't happen, but if it does, continue reading from
            // the JAD/manifest.
            Log.warn("Exception while reading from persistent storage, "
                    + "ignoring", ex);
            // If storage fails, only manifest IDs are returned.
            appIds = new Vector();
        }

        // Add ID for each config defined in JAD/manifest, if not previously
        // deleted.
        final Enumeration keys = manifestConfigs.keys();
        // An ID that is both stored and in the manifest is listed once.
        while (keys.hasMoreElements()) {
            final String appId = (String) keys.nextElement();

            // Only add appId if its config has not been deleted
            boolean isDeleted;
            try {
                // One storage read is made per manifest entry.
                isDeleted =
                        ConfigurationIo.hasConfigurationBeenDeleted(appId);
            } catch (RecordStoreException ex) {
                // Similar to above: Should not happen, but if it does,
                // assume the config has not been deleted and so it
                // should be included.
                Log.warn("Exception while reading from persistent storage, "
                        + "ignoring", ex);
                // On a read error the manifest entry is included.
                isDeleted = false;
            }
            // Manifest IDs with a "deleted" marker, or already listed as stored, are left out.
            if (!isDeleted && !appIds.contains(appId)) {
                appIds.addElement(appId);
            }
        }

        // Order follows Hashtable enumeration, so it is not stable.
        return appIds;
    }
    
    
    /**
     * Removes all cached configs from memory.
     */
    public final synchronized void clearCache() {
        // Only the registered cache is cleared. Manifest configs are kept, because they are read
        // only once.
        Log.debug("ConfigurationManager.clearCache() "
                + "Clearing configuration cache");
        // Later lookups will reload from storage or from the manifest.
        registeredConfigs.clear();
    }


    /**
     * Logs an IMS application configuration.
     *
     * @param appId  The ID of the application.
     * @param config The configuration.
     */
    private static void logConfig(String appId, AppConfig config) {
        // Write configuration to log
        Log.debug("Configuration for IMS application \""
                + appId + "\":");
        // The same conversion as serialization, so the log shows exactly what would be stored.
        String[][] configData = AppConfigUtil.appConfigToStringArray(config);
        // Output format: one line per inner array, with each value in double quotes.
        Log.debug("{");
        // Rows are logged in array order.
        for (int i = 0; i < configData.length; i++) {
            // A new buffer is used for each row.
            StringBuffer buffer = new StringBuffer();
            // Rows are indented by two spaces.
            buffer.append("  {");
            // Separators go only between values, not before the first one.
            for (int j = 0; j < configData[i].length; j++) {
                // For example, {"a","b"} is logged as  {"a", "b"}.
                if (j != 0) {
                    // Comma and space separate the values.
                    buffer.append(", ");
                }
                // A null value is logged as the text null inside the quotes.
                buffer.append("\"").append(configData[i][j]).append("\"");
            }
            // Each row ends with a closing brace.
            buffer.append("}");
            // One log call is made per row.
            Log.debug(buffer.toString());
        }
        // Closes the block opened above.
        Log.debug("}");
    }
}
