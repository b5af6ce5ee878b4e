/*
 * Holds the realm, nonce, opaque and algorithm fields shared by the digest authentication headers,
 * plus the comma that subclasses put between printed fields. Subclasses build clones by filling a
 * new instance and passing it to copyAuthFields.
 */
package com.ericsson.research.sip.header;

/**
 * Common class for authentication headers.
 * 
 */

public abstract class AuthHeader extends Header
{
    private String realm;

    private String nonce;

    private String opaque;

    private String algorithm;

    protected final AuthHeader copyAuthFields(final AuthHeader copy)
    {
        // Copies the four fields into the given header and returns that same object, so a caller
        // can cast the result back to its own subclass.
        copy.setRealm(this.getRealm());
        copy.setNonce(this.getNonce());
        copy.setOpaque(this.getOpaque());
        copy.setAlgorithm(this.getAlgorithm());
        return copy;
    }

    public String getRealm()
    {
        return this.realm;
    }

    public void setRealm(final String realm)
    {
        this.realm = realm;
    }

    public String getNonce()
    {
        return this.nonce;
    }

    public void setNonce(final String nonce)
    {
        this.nonce = nonce;
    }

    public String getOpaque()
    {
        return this.opaque;
    }

    public void setOpaque(final String opaque)
    {
        this.opaque = opaque;
    }

    public String getAlgorithm()
    {
        return this.algorithm;
    }

    public void setAlgorithm(final String algorithm)
    {
        this.algorithm = algorithm;
    }

    protected final String separator()
    {
        // Placed between name=value pairs, with no space after it.
        return ",";
    }

}
