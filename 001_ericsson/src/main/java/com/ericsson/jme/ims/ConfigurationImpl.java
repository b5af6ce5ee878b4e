/*
 * Keeps per-application configuration in a persistent registry, as one shared front end over
 * ConfigurationManager. Callers pass an application id with a String[][] of properties.
 * setRegistry first checks that the given class is one of the MIDlets declared in the application
 * properties, then converts the array into an AppConfig through AppConfigUtil and stores it.
 * getRegistry converts a stored AppConfig back into an array. Reading or removing an id that was
 * never stored is rejected with IllegalArgumentException, and storage failures surface as
 * RuntimeException. getLocalAppIds lists the ids the registry reports as configured.
 */
package com.ericsson.jme.ims;

import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.AppConfigUtil;
import com.ericsson.jme.ims.platform.configuration.ConfigurationManager;
import com.ericsson.jme.ims.platform.integration.PlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class ConfigurationImpl {

    /**
     * Created lazily by getInstance and never reset, so every caller shares one object and one
     * monitor for the synchronized methods.
     */
    private static ConfigurationImpl instance;

    private ConfigurationImpl() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create an instance.
     */
    public static synchronized ConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new ConfigurationImpl();
        }
        return instance;
    }

    /**
     * Rejects a null argument, or a classname not declared as a MIDlet, with
     * IllegalArgumentException before anything is written to storage.
     */
    public final synchronized void setRegistry(String appId,
                                               String classname,
                                               String[][] props) {
        Log.debug("ConfigurationImpl.setRegistry() "
                  + "appId=" + appId + ", class=" + classname);
        if (appId == null) {
            throw new IllegalArgumentException("Illegal application id: null");
        }
        if (classname == null) {
            throw new IllegalArgumentException("Illegal class name: null");
        }
        if (props == null) {
            throw new IllegalArgumentException("Illegal properties: null");
        }

        // check if class is a MIDlet
        if (!isRegisteredMidlet(classname)) {
            throw new IllegalArgumentException("Illegal class name, not a "
                                               + "valid MIDlet: " + classname);
        }

        AppConfig appConfig;
        // classname and props are combined into one AppConfig, and the layout of props is whatever
        // AppConfigUtil expects.
        appConfig = AppConfigUtil.stringArrayToAppConfig(classname, props);

        // set new configuration in registry
        ConfigurationManager cMgr = ConfigurationManager.getInstance();
        try {
            cMgr.storeConfigInRegistry(appConfig, appId);
        } catch (RecordStoreException re) {
            Log.error("Failed to store configuration in persistent storage", re);
            // Rethrown unchecked so callers need not declare RecordStoreException; the cause
            // survives only as text inside the message.
            throw new RuntimeException("Could not store configuration to "
                                       + "persistent storage: " + re);
        }
    }

    /**
     * Returns the stored AppConfig converted back to a String[][] by AppConfigUtil.
     */
    public final synchronized String[][] getRegistry(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("Illegal application id: null");
        }

        ConfigurationManager cMgr = ConfigurationManager.getInstance();

        // An unknown appId is reported as an exception rather than as null or an empty array.
        if (!cMgr.isApplicationConfiguredInRegistry(appId)) {
            throw new IllegalArgumentException("No registry set for appId "
                                               + appId);
        }

        // get current configuration from registry
        AppConfig appConfig = cMgr.getConfigFromRegistry(appId);

        return AppConfigUtil.appConfigToStringArray(appConfig);
    }

    /**
     * Like getRegistry, an id with no stored configuration throws IllegalArgumentException, here
     * before any storage access.
     */
    public final synchronized void removeRegistry(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("appId cannot be null");
        }

        Log.debug("ConfigurationImpl.removeRegistry() appId=" + appId);

        ConfigurationManager cMgr = ConfigurationManager.getInstance();

        if (!cMgr.isApplicationConfiguredInRegistry(appId)) {
            throw new IllegalArgumentException("No registry set for appId "
                                               + appId);
        }

        // remove configuration from registry
        try {
            cMgr.unconfigureInRegistry(appId);
        } catch (RecordStoreException re) {
            Log.error("Failed to remove configuration from persistent storage",
                      re);
            throw new RuntimeException("Failed to remove configuration from "
                                       + "persistent storage: " + re);
        }
    }

    /**
     * Copies the Vector of configured ids into a new array, so an empty registry yields a
     * zero-length array rather than null.
     */
    public final String[] getLocalAppIds() {
        Vector v = ConfigurationManager.getInstance().getConfiguredAppIdsInRegistry();

        String[] r = new String[v.size()];
        v.copyInto(r);

        return r;
    }

    /**
     * Looks through the MIDlet-n application properties for one whose class part equals className.
     * For example, a MIDlet-1 value of "Chat, /chat.png, app.Chat" gives "app.Chat" as the text
     * after the last comma, trimmed.
     */
    private static boolean isRegisteredMidlet(String className) {
        int i = 1;
        String midletName;
        boolean found = false;
        boolean done = false;

        // Reads MIDlet-1, MIDlet-2 and so on, and stops at the first missing number or at a match,
        // so entries after a gap in the numbering are never examined.
        while (!done) {
            // Get the midlet from the jad
            midletName = "MIDlet-" + i;
            PlatformIntegration pi = PlatformIntegrationHandler.getPlatformIntegration();
            Object midlet = pi.getMidlet();
            // Checked on every pass, so without a platform MIDlet the lookup throws instead of
            // answering false.
            if (midlet == null) {
                throw new RuntimeException("Platform midlet is not set");
            }

            midletName = pi.getApplicationProperty(midletName);
            if (midletName == null) {
                done = true;
            } else {
                int j = midletName.lastIndexOf(',');
                // A value without a comma is skipped, and the scan moves on to the next number.
                if (j != -1) {
                    // The class name follows the last comma
                    midletName = midletName.substring(j + 1).trim();
                    if (midletName.equals(className)) {
                        found = true;
                        done = true;
                    }
                }
            }
            i++;
        }
        return found;
    }
}
