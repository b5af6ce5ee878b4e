package com.ericsson.jme.ims.platform.integration;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * PlatformIntegration is an interface to the underlying platform.
 */
public interface PlatformIntegration {

    /**
     * Returns the value of an application property.
     *
     * @param propertyName The name of a property defined in the manifest.
     * @return The property value stored in the property, or null if it does not exist.
     */
    String getApplicationProperty(String propertyName);

    /**
     * Checks that this application has permission to communicate with the specified end.
     * @param remoteEnd the address of the remote end the application tries to communicate with.
     * @throws SecurityException if the permission to connect is denied.
     * @throws InterruptedIOException if the check is interrupted.
     */
    void checkImsPermission(String remoteEnd) throws SecurityException,
                                                     InterruptedIOException;

    /**
     * Checks that this application has access to sending the given file to the specified end.
     * @param file File to send.
     * @param recipient The address of the remote end where the file is to be sent to.
     * @throws SecurityException If access is denied.
     */
    void checkSendFilePermission(final String file,
                                 final String recipient) throws SecurityException;

    /**
     * Checks that this application has access to receive the given file.
     * @param file File to receive.
     * @param sender The address of the remote end where the file is sent from.
     * @throws SecurityException If access is denied.
     */
    void checkReceiveFilePermission(final String file,
                                    final String sender) throws SecurityException;

    /**
     * Returns a player that is used as fake receiving player.
     *
     * @param mediaType The media type of the player.
     * @return A fake player, or null if none is provided.
     * @throws IOException if unable to get a player.
     * @throws MediaException if unable to get a player.
     */
    Player getFakeReceivingPlayer(int mediaType) throws IOException, MediaException;

    /**
     * Returns the proxy address.
     *
     * @return The proxy address, i.e., a full SIP URI.
     */
    String getImsProxyUri();

    /**
     * Returns the public user identity.
     *
     * @return The public identity, i.e., a full SIP URI.
     */
    String getPublicUserIdentity();

    /**
     * Returns the registration URI, this will return non-null if a preconfigured
     * value exists in the platform.
     *
     * @return The register request URI as a String.
     */
    String getRegisterRequestUri();

    /**
     * Returns the private user identity. This will return non-null if a
     * preconfigured value exists in the platform.
     *
     * @return The private user identity as a String.
     */
    String getPrivateUserIdentity();

    /**
     * Returns the password. This will return non-null if a preconfigured value
     * exists in the platform.
     *
     * @return The password as a String.
     */
    String getPassword();

    /**
     * Returns the realm. This will return non-null if a preconfigured value exists
     * in the platform.
     *
     * @return The realm as a String.
     */
    String getRealm();

    /**
     * Returns the transport. This will return non-null if a preconfigured value
     * exists in the platform.
     *
     * @return The transport as a String.
     */
    String getTransport();

    /**
     * Returns the registration expiration. This will return non-null if a
     * preconfigured value exists in the platform.
     *
     * @return The registration expiration as an Integer.
     */
    Integer getRegistrationExpiration();

    /**
     * Returns the subscription expiration. This will return non-null if a
     * preconfigured value exists in the platform.
     *
     * @return The subscription expiration as an Integer.
     */
    Integer getSubscriptionExpiration();

    /**
     * Returns the publication expiration. This will return non-null if a
     * preconfigured value exists in the platform.
     *
     * @return The publication expiration as an Integer.
     */
    Integer getPublicationExpiration();

    /**
     * Returns the MIDlet in the context.
     *
     * @return The MIDlet to return
     */
    MIDlet getMidlet();
}
