/*
 * Holds a media type as two strings printed as discrete/composite; for example, "application" and
 * "sdp" give application/sdp. clone copies both strings and the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Content-Type header.
 * 
 * Ex: Content-Type: application/sdp
 * 
 */

public class ContentTypeHeader extends Header
{

    /**
     * The part written before the slash.
     */
    private String discrete;

    /**
     * The part written after the slash.
     */
    private String composite;

    /**
     * Constructor
     */

    public ContentTypeHeader()
    {

    }

    /**
     * Constructs a content type header from a Type and SubType
     * 
     * @param discrete Discrete Type
     * @param composite Composite Type (SubType)
     */
    public ContentTypeHeader(final String discrete, final String composite)
    {
        this.setDiscrete(discrete);
        this.setComposite(composite);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final ContentTypeHeader out = new ContentTypeHeader();

        out.setDiscrete(this.getDiscrete());
        out.setComposite(this.getComposite());

        out.copyParameters(this);

        return out;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Content-Type";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        sb.append(this.getDiscrete());
        sb.append("/");
        sb.append(this.getComposite());
    }

    public String getDiscrete()
    {
        return this.discrete;
    }

    public void setDiscrete(final String discrete)
    {
        this.discrete = discrete;
    }

    public String getComposite()
    {
        return this.composite;
    }

    public void setComposite(final String composite)
    {
        this.composite = composite;
    }
}
