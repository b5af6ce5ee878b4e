/*
 * Holds an expiry time in seconds as a long and prints it in decimal. Besides the plain clone, a
 * second clone fills a header supplied by the caller, which lets a subclass such as MinSEHeader
 * get a copy of its own type.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Expires header.
 * 
 * Ex: Expires: 86400
 * 
 */

public class ExpiresHeader extends Header
{

    private long expires;

    /**
     * Constructor
     */
    public ExpiresHeader()
    {
    }

    /**
     * Constructs expires header from a expiration time (in seconds).
     * 
     * @param expires Expiration Time (sec)
     */
    public ExpiresHeader(final long expires)
    {
        this.setExpires(expires);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final ExpiresHeader out = new ExpiresHeader();

        out.setExpires(this.getExpires());

        out.copyParameters(this);

        return out;
    }

    /**
     * Copies the expiration time and the parameters of this header into the given header.
     */
    public Header clone(final ExpiresHeader copy)
    {
        // Fills and returns the same object that was passed in; a null argument throws
        // NullPointerException at this call.
        copy.setExpires(this.getExpires());

        copy.copyParameters(this);

        return copy;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Expires";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        sb.append(this.getExpires());
    }

    public long getExpires()
    {
        return this.expires;
    }

    public void setExpires(final long expires)
    {
        this.expires = expires;
    }
}
