/*
 * Resolves the session behind a message from its "CERT <id>" WarpAuthorization header and fetches
 * that session's certificate over the network the first time. It caches one SessionImpl per id,
 * authenticates messages with a PLAINTEXT shared secret or with Digest, and checks the certificate
 * at a requested security level. Per-id locks from TransientLockFactory serialize loading,
 * challenging and checking for one id, while the sessions map is guarded by its own monitor.
 * sessionForMessage runs the full path: resolve the id, load the session, record the auth types,
 * check authorization, require the sender to be under the LUID, then validate, evicting the cached
 * session if validation fails.
 */
package com.ericsson.research.warp.spi.session;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.configuration.ServicePropertyName;
import com.ericsson.research.warp.api.session.Session;
import com.ericsson.research.warp.api.session.SessionCertificateOID;
import com.ericsson.research.warp.api.session.SessionManager;
import com.ericsson.research.warp.api.session.SessionManagerException;
import com.ericsson.research.warp.api.session.SessionSecurityLevel;
import com.ericsson.research.warp.api.session.UnauthenticatedSessionException;
import com.ericsson.research.warp.spi.auth.AuthenticationOption;
import com.ericsson.research.warp.spi.auth.digest.DigestProvider;
import com.ericsson.research.warp.util.CertificateReader;
import com.ericsson.research.warp.util.TransientLockFactory;
import com.ericsson.research.warp.util.WarpLogger;

import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class SessionManagerImpl implements SessionManager
{
    /**
     * Supplies the network used to fetch certificates and the descriptor that holds the default
     * authentication type.
     */
    WarpApplication                        application;

    /**
     * Hands out one lock object per session id, so work on different sessions does not block each
     * other.
     */
    TransientLockFactory<String>           locks;

    /**
     * Caches sessions by id; all access goes through synchronized blocks on this map.
     */
    private HashMap<String, SessionImpl>   sessions;
    /**
     * Maps lowercased issuer names to CA public keys and is consulted first by getCAKey.
     */
    private HashMap<String, PublicKey>     keys;

    /**
     * Stays null when the provider cannot be created, which leaves the Digest paths unavailable.
     */
    private DigestProvider digest;
    
    public SessionManagerImpl(WarpApplication application)
    {
        this.locks = new TransientLockFactory<String>();
        this.sessions = new HashMap<String, SessionImpl>();
        this.application = application;
        this.keys = new HashMap<String, PublicKey>();

        try {
            this.digest = new DigestProvider(application);
            // Tells the digest provider to use transient passwords for the sessions it challenges.
            this.digest.setOption(AuthenticationOption.UseTransientPasswords, true);
        }
        catch (NoSuchAlgorithmException e1) {
            WarpLogger.log("API.auth", Logger.Level.WARN, "Could not initialise Digest Authentication Provider (", e1, ")");
        }
        
        try
        {
            KeyPairGenerator instance = KeyPairGenerator.getInstance("RSA");
            instance.initialize(1024);
        }
        catch (NoSuchAlgorithmException e)
        {
            WarpLogger.log("API.auth", Logger.Level.ERROR, "No RSA algorithm found for key pair generation");
        }
    }

    @Override
    public Message createSessionChallenge(Message request) throws UnsupportedOperationException, SessionManagerException
    {
        // "DEFAULT" is later replaced by the authentication type configured for the service.
        return this.createSessionChallenge(request, "DEFAULT");
    }

    @Override
    public Message createSessionChallenge(Message request, String authenticationType) throws UnsupportedOperationException, SessionManagerException
    {
        return this.createSessionChallenge(request, authenticationType, "NONE");
    }

    @Override
    public Message createSessionChallenge(Message request, String authenticationType, String encryptionType) throws SessionManagerException
    {
        // Only "NONE" encryption is accepted; any other value is rejected before the session is
        // loaded.
        if (!"NONE".equals(encryptionType))
            throw new SessionManagerException("Unsupported encryption type");

        String sessionId = idForMessage(request);
        // May fetch the certificate over the network before the per-id lock is taken.
        SessionImpl session = this.getSession(sessionId);
        
        synchronized (this.locks.getLock(sessionId))
        {
            if (authenticationType == null || "DEFAULT".equals(authenticationType))
            {
                authenticationType = getDefaultSessionAuthenticationType();
            }
            
            if ("Digest".equals(authenticationType))
            {
                Message response = new StatusReplyMessage(request, 401);
                // The session is passed in both roles it implements, as the Session and as the
                // credentials, and the provider writes its challenge into the 401 reply.
                this.digest.createAuthenticationChallenge(response, session, session);
                return response;

            }

            if ("PLAINTEXT".equals(authenticationType))
            {
                // A fresh secret is made for each challenge, as a fixed prefix plus the hex of a
                // random long; a long of 255 would add "ff". Storing it replaces any earlier
                // secret, so only the latest challenge's secret passes checkAuthentication.
                String sharedSecret = "drowyek" + Long.toHexString(new SecureRandom().nextLong());
                session.setValue("warp.auth.sharedSecret", sharedSecret);
    
                Message response = new StatusReplyMessage(request, 401);
                response.setHeader(HeaderName.WWWAuthenticate, "PLAINTEXT You have to authorize!!!");
                // The secret travels in the 401 body, and the client is expected to return it as
                // "PLAINTEXT <secret>" in the Authorization header.
                response.setDataAsUtfString(sharedSecret);
                return response;
            }

            throw new SessionManagerException("Unsupported authentication type");
        }
    }
    
    protected SessionImpl getSession(String sessionId) throws SessionManagerException
    {
        // The fast path checks the cache under the map monitor only, so cached lookups never wait
        // on a network fetch.
        synchronized (this.sessions)
        {
            if (this.sessions.get(sessionId) != null)
                return this.sessions.get(sessionId);
        }
            
        // The id is checked again under the per-id lock, so concurrent first calls for the same id
        // fetch the certificate only once, and the map monitor is not held during the request.
        synchronized (this.locks.getLock(sessionId))
        {
            synchronized (this.sessions)
            {
                if (this.sessions.get(sessionId) != null)
                    return this.sessions.get(sessionId);
            }
            Message reply;
            try
            {
                // The session id itself is used as the URI to request, and the reply body is taken
                // as the session's certificate.
                reply = this.application.network.request(WarpURI.create(sessionId));
                SessionImpl session = new SessionImpl(sessionId);
                session.setCertificate(reply.getData());
                
                X509Certificate certificate = session.getX509Certificate();
                // The expiration, LUID and GUID recorded here are what the identity check in
                // isValid later compares against the certificate.
                session.setExpirationDate(certificate.getNotAfter());
                session.setLuid(CertificateReader.getWarpUri(certificate, SessionCertificateOID.LUID.toString()));
                session.setGuid(CertificateReader.getWarpUri(certificate, SessionCertificateOID.GUID.toString()));
                
                synchronized (this.sessions)
                {
                    this.sessions.put(sessionId, session);
                }
                return session;
            }
            catch (Exception e)
            {
                // Any failure in fetching, parsing or reading the identifiers is wrapped; nothing
                // is cached, so the next call tries again.
                throw new SessionManagerException("Session could not be created", e);
            }
        }
    }

    @Override
    public boolean isValid(Session session, SessionSecurityLevel securityLevel)
    {
        try
        {
            X509Certificate certificate = ((SessionImpl) session).getX509Certificate();
    
            if (certificate == null && securityLevel != SessionSecurityLevel.NONE)
                return false;
    
            // Each level falls through to the checks of the levels below it.
            switch (securityLevel.value())
            {
                case 2:
                    return true;
                case 6:
                    WarpURI certificateUri = CertificateReader.getWarpUri(certificate, SessionCertificateOID.CertificateURI.toString());
                    
                    try
                    {
                        // The refetched certificate replaces the session's stored bytes, so the
                        // checks below and later getPublicKey calls use it.
                        Message reply = this.application.network.request(certificateUri);
                        ((SessionImpl) session).setCertificate(reply.getData());
                        certificate = ((SessionImpl) session).getX509Certificate();
                    }
                    catch (WarpException e)
                    {
                        return false;
                    }
                case 1:
                case 5:
                    // The CA key is looked up by the issuer's distinguished name; a lookup failure
                    // ends in the outer catch and gives false.
                    PublicKey caKey = this.getCAKey(certificate.getIssuerX500Principal().getName());
                    try
                    {
                        certificate.verify(caKey);
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                case 4:
                    WarpURI certLuid, certGuid;
                    PublicKey publicKey;
                    Date expiration;

                    certLuid = CertificateReader.getWarpUri(certificate, SessionCertificateOID.LUID.toString());
                    certGuid = CertificateReader.getWarpUri(certificate, SessionCertificateOID.GUID.toString());
                    publicKey = certificate.getPublicKey();
                    expiration = certificate.getNotAfter();
                    
                    // All four values must equal those recorded when the session was loaded; the
                    // session's public key is re-parsed from its stored certificate.
                    boolean matches = certLuid.equals(session.getLuid()) && certGuid.equals(session.getGuid()) && publicKey.equals(session.getPublicKey())
                            && expiration.equals(session.getExpirationDate());
    
                    if (!matches)
                        return false;
                case 3:
                    try
                    {
                        // Validity is checked against the current time; an expired or
                        // not-yet-valid certificate gives false.
                        certificate.checkValidity();
                        return true;
                    }
                    catch (CertificateExpiredException e)
                    {
                        return false;
                    }
                    catch (CertificateNotYetValidException e)
                    {
                        return false;
                    }
            }
            return false;
        }
        catch (Exception e)
        {
            // Any other failure, including a session that is not a SessionImpl, makes the session
            // invalid rather than raising an error.
            e.printStackTrace();
            return false;
        }
    }
    
    private PublicKey getCAKey(String name) throws SessionManagerException
    {
        // The whole name is lowercased, so cache keys and the derived URI are lowercase; for
        // example "CN=X" becomes "cn=x" and then the URI "x".
        name = name.toLowerCase();
        PublicKey publicKey = this.keys.get(name);
        if (publicKey != null)
            return publicKey;
        else
        {
            // Key is not cached; fetch the authority's certificate.
            if (!name.startsWith("cn="))
            {
                throw new SessionManagerException("Invalid Certificate Authority Name");
            }
            
            String caUri = name.substring(3);
            WarpURI uri = WarpURI.create(caUri);
            // The authority's certificate is requested from its "certificate" resource, and only
            // its public key is returned.
            uri = uri.setResource("certificate");
            
            Message pkRequest = new Message("GET", uri);
            try
            {
                Message response = this.application.network.request(pkRequest);
                byte[] certData = response.getData();
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certData));
                publicKey = certificate.getPublicKey();
                
            }
            catch (Exception e)
            {
                throw new SessionManagerException("An internal error prevented the fetching of a Certificate Authority Public Key", e);
            }
        }
        return publicKey;
    }
    
    @Override
    public Session sessionForMessage(Message message) throws SessionManagerException, UnauthenticatedSessionException
    {
        return this.sessionForMessage(message, SessionSecurityLevel.DEFAULT);
    }
    
    @Override
    public Session sessionForMessage(Message message, SessionSecurityLevel securityLevel) throws SessionManagerException, UnauthenticatedSessionException
    {
        // This overload passes "NONE", not "DEFAULT", as the authentication type, so
        // checkAuthentication skips the Authorization header entirely.
        return this.sessionForMessage(message, securityLevel, "NONE", "NONE");
    }
    
    @Override
    public Session sessionForMessage(Message message, SessionSecurityLevel securityLevel, String authenticationType, String encryptionType) throws SessionManagerException,
            UnauthenticatedSessionException
    {
        // Null, "OPTIONAL" and "NONE" are accepted; any other encryption type is rejected.
        if (encryptionType != null && !"OPTIONAL".equals(encryptionType) && !"NONE".equals(encryptionType))
            throw new SessionManagerException("This session manager does not support encryption");

        if (authenticationType == null || "DEFAULT".equals(authenticationType))
        {
            authenticationType = getDefaultSessionAuthenticationType();
        }

        String sessionId = idForMessage(message);
        SessionImpl session = this.getSession(sessionId);
        
        if (session == null)
            return null;

        synchronized (this.locks.getLock(sessionId))
        {
            // Make sure to tell the session what authentication and encryption types to use/require
            // when challenging it.
            
            session.setAuthenticationType(authenticationType);
            // The types are recorded before the check, so a challenge raised during
            // checkAuthentication sees the types required for this message.
            session.setEncryptionType(encryptionType);
            
            // For PLAINTEXT with no Authorization header, this throws
            // UnauthenticatedSessionException carrying a new challenge.
            checkAuthentication(session, message, authenticationType, encryptionType);

            if (!message.getFrom().isSubResourceOf(session.getLuid()))
            {
                throw new SessionManagerException("The message received does not appear to belong to the session.\nExpected LUID prefix " + session.getLuid() + " but found " + message.getHeader(HeaderName.From));
            }
            
            // A session that fails validation is evicted, so the next message for that id fetches
            // its certificate again.
            if (!this.isValid(session, securityLevel))
            {
                synchronized (this.sessions)
                {
                    this.sessions.remove(sessionId);
                }
                throw new SessionManagerException("The session for the message was invalid");
            }
        }
        
        return session;
    }

    private String getDefaultSessionAuthenticationType()
    {
        // The configured value is matched case-insensitively; a missing or unrecognised value
        // falls back to "PLAINTEXT".
        String defaultConfig = application.descriptor.getServiceProperty(ServicePropertyName.AUTHENTICATION_TYPE);
        if (defaultConfig != null)
        {
            if ("PLAINTEXT".equalsIgnoreCase(defaultConfig))
            {
                return "PLAINTEXT";
            }
            else if (defaultConfig.equalsIgnoreCase("Digest"))
            {
                return "Digest";
            }
        }

        return "PLAINTEXT";
    }

    private void checkAuthentication(SessionImpl session, Message message, String authenticationType, String encryptionType) throws SessionManagerException
    {
        if ("PLAINTEXT".equals(authenticationType))
        {
            String authorization = message.getHeader(HeaderName.Authorization);
            
            if (authorization == null)
            {
                // The challenge goes through the DEFAULT type, which resolves to the configured
                // type, and it stores a new shared secret before being thrown to the caller.
                Message challengeMessage = createSessionChallenge(message);
                throw new UnauthenticatedSessionException(challengeMessage);
            }
            
            // The header is split on spaces; "PLAINTEXT abc" gives the parts "PLAINTEXT" and
            // "abc", and any tokens after the second are ignored.
            String[] parts = authorization.split(" ");
            
            if (parts.length < 2 || parts[0].length() == 0)
                throw new SessionManagerException("Invalid authorization header");
            
            if (!"PLAINTEXT".equals(parts[0]))
                throw new SessionManagerException("Asked to process message with authorization type " + parts[0] + " which this session manager cannot process");
            
            // The secret must equal the one stored by the most recent PLAINTEXT challenge; a
            // session never challenged has none, so the check fails.
            if (!parts[1].equals(session.getValue("warp.auth.sharedSecret")))
                throw new SessionManagerException("Authorization failed.");
        }
        else if ("Digest".equals(authenticationType))
        {
            digest.checkMessageAuthentication(message, session, session);
        }
        else if ("NONE".equals(authenticationType))
        {
            // No authentication
        }
        else
            throw new SessionManagerException("This session manager does not support the authentication type " + authenticationType);
    }
    
    private String idForMessage(Message message) throws SessionManagerException
    {
        String authHeader = message.getHeader(HeaderName.WarpAuthorization);
        
        if (authHeader == null)
            throw new SessionManagerException("No Authorization Provided");
        
        // Exactly two tokens are required; "CERT abc" yields the id "abc", while "CERT" alone or
        // any extra token is rejected.
        String[] ahParts = authHeader.split(" ");
        
        if (ahParts.length == 2 && "CERT".equals(ahParts[0]))
        {
            String sessionId = ahParts[1];
            return sessionId;
        }
        else
            throw new SessionManagerException("Unsupported Authorization Type");
    }
    
    @Override
    public Collection<Session> sessions()
    {
        synchronized (this.sessions)
        {
            // Returns a snapshot copy made under the lock, so callers can iterate it without
            // holding the map.
            return new LinkedList<Session>(this.sessions.values());
        }
    }
    
    @Override
    public boolean isValid(Session session)
    {
        return this.isValid(session, SessionSecurityLevel.DEFAULT);
    }
}
