/*
 * Reuses ExpiresHeader's seconds value, printing and copying, and changes only the header name to
 * Min-SE.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Min-SE header.
 * 
 * Ex: Min-SE: 1800
 */

public class MinSEHeader extends ExpiresHeader
{

    /**
     * Constructor
     */
    public MinSEHeader()
    {
    }

    /**
     * Constructs MinSE header from a expiration time (in seconds).
     * 
     * @param expires Minimum Expiration Time (sec)
     */
    public MinSEHeader(final long expires)
    {
        super(expires);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        // Hands a fresh MinSEHeader to the inherited filling clone, so the copy keeps this type
        // and with it the Min-SE name.
        return clone(new MinSEHeader());
    }

    /**
     * The name of this header
     */
    public String getName()
    {
        return "Min-SE";
    }

}
