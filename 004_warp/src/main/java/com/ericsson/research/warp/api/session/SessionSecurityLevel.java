package com.ericsson.research.warp.api.session;

/**
 * How much of a session's certificate is checked. Each level also runs the checks of the weaker ones.
 */
public class SessionSecurityLevel
{
    /** The certificate is checked against the authority that signed it. */
    public static final SessionSecurityLevel DEFAULT               = new SessionSecurityLevel(1);
    /** Nothing is checked. */
    public static final SessionSecurityLevel NONE                  = new SessionSecurityLevel(2);
    /** The certificate is within its validity period. */
    public static final SessionSecurityLevel CERTIFICATE_VALID     = new SessionSecurityLevel(3);
    /** The certificate matches the session (LUID, GUID, key, expiry). */
    public static final SessionSecurityLevel CERTIFICATE_MATCHES   = new SessionSecurityLevel(4);
    /** Same checks as DEFAULT. */
    public static final SessionSecurityLevel CA_VERIFIED           = new SessionSecurityLevel(5);
    /** The certificate is fetched again from its CertificateURI before the checks. */
    public static final SessionSecurityLevel CERTIFICATE_REFRESHED = new SessionSecurityLevel(6);
    
    private final int                        value;
    
    private SessionSecurityLevel(int value)
    {
        this.value = value;
    }
    
    public int value()
    {
        return this.value;
    }
}
