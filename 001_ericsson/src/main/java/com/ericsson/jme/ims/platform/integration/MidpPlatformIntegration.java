/*
 * Answers platform queries for a plain MIDP environment without reading device storage.
 * Application properties come from a fixed table that a static initializer fills once. The proxy
 * URI and public user identity come from system properties read on every call. The fake receiving
 * player is a capture player chosen by media type. Every other setting getter returns null, and
 * the permission checks never throw.
 */
package com.ericsson.jme.ims.platform.integration;

import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Platform integration for a plain MIDP environment with fixed application properties.
 */
public class MidpPlatformIntegration implements PlatformIntegration {

    /**
     * Shared by all instances and not changed after class initialization.
     */
    private static Hashtable applicationProperties;

    static {
        applicationProperties = new Hashtable();
        applicationProperties.put("MIDlet-1", "MIDletAgent,, com.sun.tck.midp.javatest.agent.MIDletAgent");
        applicationProperties.put("MicroEdition-IMS-1-Identity", "appId, com.sun.tck.midp.javatest.agent.MIDletAgent");
        applicationProperties.put("MicroEdition-IMS-1-Stream", "Audio Video");
        applicationProperties.put("MicroEdition-IMS-1-Framed", "text/plain");
        applicationProperties.put("MicroEdition-IMS-1-Basic", "text/plain");
        applicationProperties.put("MicroEdition-IMS-1-Event", "presence event");
        applicationProperties.put("MicroEdition-IMS-1-CoreService-1", ", , , ");
        applicationProperties.put("MIDlet-2", "AllUnitTestsMidlet, , com.ericsson.jme.imsapps.dummy.unittest.AllUnitTestsMidlet");
        applicationProperties.put("MicroEdition-IMS-2-Identity", "com.ericsson.jme.imsapps.dummy.unittest.AllUnitTestsMidlet, unittest");
        applicationProperties.put("MicroEdition-IMS-2-CoreService-1", ", , , ");
    }

    /**
     * Constructs a new <code>MidpPlatformIntegration</code> object.
     */
    public MidpPlatformIntegration() {
        Log.debug("MidpPlatformIntegration.MidpPlatformIntegration() Integrating with MIDP platform.");
    }

    public String getApplicationProperty(String propertyName) {
        // An unknown name gives null, while a null name makes Hashtable.get throw
        // NullPointerException.
        return (String)applicationProperties.get(propertyName);
    }

    public void checkImsPermission(String remoteEnd) throws SecurityException {
        // Do nothing.
    }

    public void checkReceiveFilePermission(String file, String sender) throws SecurityException {
        // Do nothing.
    }

    public void checkSendFilePermission(String file, String recipient) throws SecurityException {
        // Do nothing.
    }

    public Player getFakeReceivingPlayer(int mediaType) throws IOException, MediaException {
        String source;
        switch (mediaType) {
            case 1:
                source = "capture://audio";
                break;
            case 2:
                source = "capture://video";
                break;
            case 3:
                source = "capture://audio_video";
                break;
            default:
                // Any other type, including 0, is rejected before a player is created.
                throw new IllegalArgumentException("Unknown media type: " + mediaType);
        }
        Log.debug("MidpPlatformIntegration.getFakeReceivingPlayer() Creating receiving player with source " + source);
        // Manager.createPlayer returns an unrealized player, or throws MediaException when the
        // platform cannot capture from the locator.
        return Manager.createPlayer(source);
    }

    public String getImsProxyUri() {
        // Read on every call, so a property set later is picked up. A missing property is treated
        // as a setup error instead of being returned as null.
        String uri = System.getProperty("com.ericsson.jme.ims.proxy_uri");
        if (uri == null) {
            throw new RuntimeException("Environment not correctly set up, property com.ericsson.jme.ims.proxy_uri is not set.");
        }
        return uri;
    }

    public String getPublicUserIdentity() {
        String id = System.getProperty("com.ericsson.jme.ims.public_user_id");
        if (id == null) {
            throw new RuntimeException("Environment not correctly set up, property com.ericsson.jme.ims.public_user_id is not set.");
        }
        return id;
    }

    /**
     * No preconfigured value exists here, so this getter and the following ones return null.
     */
    public String getRegisterRequestUri() {
        return null;
    }

    public String getPassword() {
        return null;
    }

    public String getPrivateUserIdentity() {
        return null;
    }

    public String getRealm() {
        return null;
    }

    public String getTransport() {
        return null;
    }

    public Integer getRegistrationExpiration() {
        return null;
    }

    public Integer getSubscriptionExpiration() {
        return null;
    }

    public Integer getPublicationExpiration() {
        return null;
    }

    public MIDlet getMidlet() {
        return null;
    }
}
