package com.ericsson.research.warp.spi.auth.digest;

import com.ericsson.research.warp.api.session.SessionManagerException;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * The digest state of one session: credentials, the current nonce and the nonce counts already used within the window.
 */
public class DigestSession implements Serializable
{
    private static final long    serialVersionUID = 1L;
    
    private final int            window;
    private final TreeSet<Integer> usedCounts     = new TreeSet<Integer>();
    private String               username;
    private String               realm;
    private String               password;
    private String               opaque;
    private String               qop;
    private String               nonce;
    private byte[]               authHash;
    private boolean              stale;
    
    public DigestSession(int window)
    {
        this.window = window;
    }
    
    /**
     * Uses up a nonce count: refused if it was used before or lies below the window of the highest one used.
     */
    public synchronized void expireNonceCount(int nonceCount) throws SessionManagerException
    {
        int highest = this.usedCounts.isEmpty() ? 0 : this.usedCounts.last();
        if (nonceCount <= highest - this.window || !this.usedCounts.add(nonceCount))
            throw new SessionManagerException("Nonce count " + nonceCount + " already used or out of the window");
        this.usedCounts.headSet(this.usedCounts.last() - this.window, true).clear();
    }
    
    public String getUsername()
    {
        return this.username;
    }
    
    public void setUsername(String username)
    {
        this.username = username;
    }
    
    public String getRealm()
    {
        return this.realm;
    }
    
    public void setRealm(String realm)
    {
        this.realm = realm;
    }
    
    public String getPassword()
    {
        return this.password;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public void setOpaque(String opaque)
    {
        this.opaque = opaque;
    }
    
    public String getQop()
    {
        return this.qop;
    }
    
    public void setQop(String qop)
    {
        this.qop = qop;
    }
    
    public String getNonce()
    {
        return this.nonce;
    }
    
    public synchronized void setNonce(String nonce)
    {
        this.nonce = nonce;
        this.usedCounts.clear();
    }
    
    public byte[] getAuthHash()
    {
        return this.authHash;
    }
    
    public void setAuthHash(byte[] authHash)
    {
        this.authHash = authHash;
    }
    
    public boolean isStale()
    {
        return this.stale;
    }
    
    public void setStale(boolean stale)
    {
        this.stale = stale;
    }
}
