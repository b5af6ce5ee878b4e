/*
 * Holds one session's state and also acts as its authentication credentials, with the LUID string
 * as username and the session id as password. The session manager fills in the GUID, LUID and
 * expiration from the encoded X.509 certificate stored in certificate. getPublicKey and
 * getX509Certificate re-parse those bytes on every call. A string-keyed map of serializable values
 * holds per-session data, such as the shared secret for the PLAINTEXT challenge. The
 * authentication and encryption types both start as "NONE".
 */
package com.ericsson.research.warp.spi.session;

import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.session.Session;
import com.ericsson.research.warp.spi.auth.AuthenticationCredentials;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

public class SessionImpl implements Session, AuthenticationCredentials
{
    PublicKey                    publicKey;
    /**
     * Holds the raw encoded certificate, and every certificate or key read is derived from it.
     */
    byte[]                       certificate;
    String                       sessionId;
    WarpURI                      guid;
    WarpURI                      luid;
    Date                         expirationDate;
    String                       authenticationType;
    String                       encryptionType;
    HashMap<String, Serializable> values;
    
    public SessionImpl(String sessionId)
    {
        this.authenticationType = "NONE";
        this.encryptionType = "NONE";
        this.values = new HashMap<String, Serializable>();
        this.sessionId = sessionId;
    }
    
    @Override
    public Date getExpirationDate()
    {
        return expirationDate;
    }
    
    @Override
    public WarpURI getGuid()
    {
        return guid;
    }
    
    @Override
    public WarpURI getLuid()
    {
        return luid;
    }
    
    @Override
    public PublicKey getPublicKey()
    {
        // The key is taken from the parsed certificate; any failure, including a missing or
        // malformed certificate, gives null.
        try
        {
            return this.getX509Certificate().getPublicKey();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    @Override
    public String getSessionId()
    {
        return sessionId;
    }
    
    @Override
    public byte[] getCertificate()
    {
        return null;
    }
    
    @Override
    public Serializable getValue(String key)
    {
        return this.values.get(key);
    }
    
    @Override
    public void setValue(String key, Serializable value)
    {
        this.values.put(key, value);
    }
    
    @Override
    public String authenticationType()
    {
        return this.authenticationType;
    }
    
    @Override
    public String encryptionType()
    {
        return this.encryptionType;
    }
    
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }
    
    public void setGuid(WarpURI guid)
    {
        this.guid = guid;
    }
    
    public void setLuid(WarpURI luid)
    {
        this.luid = luid;
    }
    
    public void setExpirationDate(Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }
    
    public void setAuthenticationType(String authenticationType)
    {
        this.authenticationType = authenticationType;
    }
    
    public void setEncryptionType(String encryptionType)
    {
        this.encryptionType = encryptionType;
    }
    
    /**
     * The string overloads parse their argument with WarpURI.create before storing it.
     */
    public void setGuid(String guidString)
    {
        this.guid = WarpURI.create(guidString);
    }
    
    public void setLuid(String luidString)
    {
        this.luid = WarpURI.create(luidString);
    }
    
    @Override
    public String getPassword()
    {
        // The password is the session id itself, so credential checks compare against that id.
        return this.sessionId;
    }
    
    @Override
    public String getUsername()
    {
        // Requires the LUID to be set; a null luid throws NullPointerException here.
        return this.luid.toString();
    }

    public X509Certificate getX509Certificate() throws CertificateException
    {
        // Parses a new certificate on every call; malformed bytes throw CertificateException, and
        // a null array makes ByteArrayInputStream throw NullPointerException.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(this.certificate));
    }

    public void setCertificate(byte[] certificate)
    {
        // The array reference is stored as given, not copied.
        this.certificate =  certificate;
    }
    
}
