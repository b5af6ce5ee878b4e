/*
 * Supplies IMS connection settings read from the device's record stores, one store per setting,
 * named after the setting's key. The constructor reads every setting once through readValue and
 * fills gaps with fallbacks: the proxy URI for the register URI, "tcp" for transport and 3600 for
 * each expiration. The getters then return these cached fields. Setters overwrite the cached
 * values later without applying those fallbacks again. Application properties come from a MIDlet,
 * so setMIDlet must be called before getApplicationProperty.
 */
package com.ericsson.jme.ims.platform.integration;

import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Platform integration that reads its settings from record stores.
 */
public class EricssonResearchPlatformIntegration implements PlatformIntegration {

    /**
     * Cached settings. Each is null when its record store is absent or empty, unless the
     * constructor supplies a fallback.
     */
    private String registerRequestUri;
    private String proxyUri;
    private String publicUserIdentity;
    private String privateUserIdentity;
    private String password;
    private String realm;
    private String transport;
    private Integer registrationExpiration;
    private Integer subscriptionExpiration;
    private Integer publicationExpiration;

    private MIDlet midlet;
    /**
     * Field initializers run before the constructor body, so these defaults already hold 3600 when
     * the constructor calls the expiration setters.
     */
    private int defaultRegistrationExpiration = 3600;
    private int defaultExpiration = 3600;

    /**
     * Constructs a new <code>EricssonResearchPlatformIntegration</code> object.
     */
    public EricssonResearchPlatformIntegration() {
        proxyUri = readValue("IMS-ProxyURI");
        registerRequestUri = readValue("IMS-RegisterURI");
        // With no register URI stored, registration goes to the proxy URI, which may itself be
        // null.
        if (registerRequestUri == null) {
            registerRequestUri = proxyUri;
        }
        publicUserIdentity = readValue("IMS-PublicUserIdentity");
        privateUserIdentity = readValue("IMS-PrivateUserIdentity");
        password = readValue("IMS-Password");
        realm = readValue("IMS-AuthenticationRealm");
        transport = readValue("SIP-Transport");
        if (transport == null) {
            transport = "tcp";
        }
        // Integer.valueOf throws NumberFormatException for a stored value that is not a decimal
        // integer. Nothing catches it here, so construction fails.
        setRegistrationExpiration(readValue("IMS-RegistrationExpiration"));
        setSubscriptionExpiration(readValue("IMS-SubscriptionExpiration"));
        setPublicationExpiration(readValue("IMS-PublicationExpiration"));
    }

    /**
     * A null string selects the default: no stored publication value gives 3600, while "600" gives
     * 600.
     */
    public void setPublicationExpiration(String publicationExp) {
        if (publicationExp != null) {
            publicationExpiration = Integer.valueOf(publicationExp);
        } else {
            publicationExpiration = new Integer(defaultExpiration);
        }
    }

    public void setSubscriptionExpiration(String subscriptionExp) {
        if (subscriptionExp != null) {
            subscriptionExpiration = Integer.valueOf(subscriptionExp);
        } else {
            subscriptionExpiration = new Integer(defaultExpiration);
        }
    }

    public void setRegistrationExpiration(String registrationExp) {
        if (registrationExp != null) {
            registrationExpiration = Integer.valueOf(registrationExp);
        } else {
            registrationExpiration = new Integer(defaultRegistrationExpiration);
        }
    }

    /**
     * Must be called before getApplicationProperty, which throws IllegalArgumentException while no
     * MIDlet is set.
     */
    public void setMIDlet(MIDlet midlet) {
        this.midlet = midlet;
    }


    /**
     * Returns the first record of the store named key as a string, or null when the store does not
     * exist, cannot be read or holds no records. The store is opened with createIfNecessary set to
     * false, so a missing setting does not create an empty store.
     */
    private static String readValue(String key) {
        String value = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, false);
            RecordEnumeration re;
            // With no filter or comparator the enumeration order is implementation-defined, so
            // each store is expected to hold a single record.
            re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                final int nextRecordId = re.nextRecordId();
                // The bytes are decoded with the platform's default character encoding.
                value = new String(rs.getRecord(nextRecordId));
            }
        } catch (RecordStoreNotFoundException e) {
            Log.error(new StringBuffer("EricssonResearchPlatformIntegration.readValue(): Error reading ")
                    .append("setting = ").append(key).append(".").toString(), e);
        } catch (RecordStoreException e) {
            Log.error(new StringBuffer("EricssonResearchPlatformIntegration.readValue(): Error reading ")
                    .append("setting = ").append(key).append(".").toString(), e);
        } finally {
            // rs stays null when opening failed, and then there is nothing to close.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    Log.error(new StringBuffer("EricssonResearchPlatformIntegration.readValue(): Error closing ")
                            .append("setting = ").append(key).append(".").toString(), e);
                }
            }
        }
        return value;
    }

    /**
     * Never throws, so every remote end passes this check, and the two file checks below behave
     * the same way.
     */
    public void checkImsPermission(String remoteEnd) throws SecurityException, InterruptedIOException {
        // Not handled.
    }

    public void checkReceiveFilePermission(String file, String sender) throws SecurityException {
        // Not handled.
    }

    public void checkSendFilePermission(String file, String recipient) throws SecurityException {
        // Not handled.
    }

    public String getApplicationProperty(String propertyName) {
        if (midlet == null) {
            throw new IllegalArgumentException("Midlet is not defined");
        } else {
            return midlet.getAppProperty(propertyName);
        }
    }

    /**
     * Provides no fake player and returns null for every media type.
     */
    public Player getFakeReceivingPlayer(int mediaType) throws IOException, MediaException {
        return null;
    }

    public String getImsProxyUri() {
        return proxyUri;
    }

    public String getPassword() {
        return password;
    }

    public String getPrivateUserIdentity() {
        return privateUserIdentity;
    }

    public String getPublicUserIdentity() {
        return publicUserIdentity;
    }

    public String getRegisterRequestUri() {
        return registerRequestUri;
    }

    public String getRealm() {
        return realm;
    }

    public String getTransport() {
        return transport;
    }

    public Integer getRegistrationExpiration() {
        return registrationExpiration;
    }

    public Integer getSubscriptionExpiration() {
        return subscriptionExpiration;
    }

    public Integer getPublicationExpiration() {
        return publicationExpiration;
    }

    /**
     * Stores the value as given, so a null is kept here rather than replaced by the proxy URI as
     * the constructor does.
     */
    public void setRegisterRequestUri(String registerRequestUri) {
        this.registerRequestUri = registerRequestUri;
    }

    public void setProxyURI(String proxyURI) {
        this.proxyUri = proxyURI;
    }

    public void setPublicUserIdentity(String publicUserIdentity) {
        this.publicUserIdentity = publicUserIdentity;
    }

    public void setPrivateUserIdentity(String privateUserIdentity) {
        this.privateUserIdentity = privateUserIdentity;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public MIDlet getMidlet() {
        return midlet;
    }
}
