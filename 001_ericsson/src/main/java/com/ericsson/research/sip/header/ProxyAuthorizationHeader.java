/*
 * Same digest credentials and output as AuthorizationHeader; only the header name differs.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Proxy-Authorization header.
 * 
 * Ex: Proxy-Authorization: Digest
 * username="...",realm="..."
 * ,nonce="6b4dc036",uri="..."
 * ,algorithm=MD5,response="d468d05dd24d8296a47859d6e487d163"
 * 
 */

public class ProxyAuthorizationHeader extends AuthorizationHeader
{

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        // Passing a new instance of this class to the shared copy method keeps this subclass on
        // the clone, and with it the Proxy-Authorization name.
        return this.copyAuthorizationFields(new ProxyAuthorizationHeader());
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Proxy-Authorization";
    }
}
