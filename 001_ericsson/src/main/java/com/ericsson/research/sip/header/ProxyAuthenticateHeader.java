/*
 * Same content as its parent; only the header name, Proxy-Authenticate, differs.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Proxy-Authenticate header.
 * 
 * Ex: Proxy-Authenticate: Digest qop="auth"
 * ,realm="localhost",nonce="1234567890"
 * ,algorithm=MD5
 * 
 */

public class ProxyAuthenticateHeader extends WWWAuthenticateHeader
{

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        // Passes a new instance of this class to the inherited copyInto and returns the result, so
        // the copy is made into this type.
        return this.copyInto(new ProxyAuthenticateHeader());
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Proxy-Authenticate";
    }
}
