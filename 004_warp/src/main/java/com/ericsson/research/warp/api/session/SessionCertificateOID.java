package com.ericsson.research.warp.api.session;

/**
 * The certificate extensions that carry a session's Warp URIs (UTF-8 in an OCTET STRING).
 */
public class SessionCertificateOID
{
    public static final SessionCertificateOID LUID           = new SessionCertificateOID("1.3.6.1.4.1.32473.1");
    public static final SessionCertificateOID GUID           = new SessionCertificateOID("1.3.6.1.4.1.32473.2");
    public static final SessionCertificateOID CertificateURI = new SessionCertificateOID("1.3.6.1.4.1.32473.3");
    
    private final String                      oid;
    
    private SessionCertificateOID(String oid)
    {
        this.oid = oid;
    }
    
    public String toString()
    {
        return this.oid;
    }
}
