/*
 * Lazily creates and caches the single PlatformIntegration that the whole program shares. A system
 * property names the implementation class, and the placeholder name is used when that property is
 * unset. Any name beginning with "@" selects EricssonResearchPlatformIntegration, and any other
 * name is loaded by reflection.
 */
package com.ericsson.jme.ims.platform.integration;

import com.ericsson.jme.ims.util.Log;

/**
 * Class responsible for exposing the available platform integrations.
 */
public final class PlatformIntegrationHandler {

    private static PlatformIntegration platformIntegration = null;

    private PlatformIntegrationHandler() {
        // Only static methods
    }

    /**
     * Creates the platform integration object if it is not already created and returns it.
     *
     * @return PlatformIntegration object.
     */
    public static synchronized PlatformIntegration getPlatformIntegration() {
        // Synchronization ensures that concurrent first calls create only one instance. If
        // creation throws, the field stays null and the next call tries again.
        if (platformIntegration == null) {
            String className = System.getProperty("com.ericsson.jme.ims.platform_class");
            if (className == null) {
                className = "@PLATFORM_INTEGRATION_CLASS@";
            }
            Log.info("PlatformIntegrationHandler.getPlatformIntegration() Integrating with platform using " + className);
            platformIntegration = className.startsWith("@") ? new EricssonResearchPlatformIntegration() : createPlatformIntegration(className);
        }
        return platformIntegration;
    }

    private static PlatformIntegration createPlatformIntegration(String className) {
        try {
            Class c = Class.forName(className);
            // The class needs a public no-argument constructor. A class that does not implement
            // PlatformIntegration fails the cast with a ClassCastException, which is not caught
            // here.
            return (PlatformIntegration)c.newInstance();
        } catch (ClassNotFoundException e) {
            // Each checked failure is logged and rethrown as an unchecked exception, so callers
            // need no exception handling.
            Log.error("PlatformIntegrationHandler.getPlatformIntegration() Couldn't find platform integration", e);
            throw new RuntimeException("Project not correctly set up, couldn't find class: " + className);
        } catch (InstantiationException e) {
            Log.error("PlatformIntegrationHandler.getPlatformIntegration() Couldn't instantiate platform integration", e);
            throw new RuntimeException("Project not correctly set up, couldn't instantiate class: " + className);
        } catch (IllegalAccessException e) {
            Log.error("PlatformIntegrationHandler.getPlatformIntegration() Couldn't access platform integration", e);
            throw new RuntimeException("Project not correctly set up, couldn't access class: " + className);
        }
    }
}
