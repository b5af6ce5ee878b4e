/*
 * Declares what a session gives: its expiry, two WarpURI identifiers, public key, session id and
 * certificate bytes, a store of Serializable values by key, and the names of its authentication
 * and encryption types.
 */
package com.ericsson.research.warp.api.session;

import com.ericsson.research.warp.api.WarpURI;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.Date;

/**
 * A session of a remote client, as established by its certificate.
 */
public interface Session
{
    public Date getExpirationDate();
    
    public WarpURI getGuid();
    
    public WarpURI getLuid();
    
    public PublicKey getPublicKey();
    
    public String getSessionId();
    
    public byte[] getCertificate();
    
    public Serializable getValue(String key);
    
    public void setValue(String key, Serializable value);
    
    public String authenticationType();
    
    public String encryptionType();
}
