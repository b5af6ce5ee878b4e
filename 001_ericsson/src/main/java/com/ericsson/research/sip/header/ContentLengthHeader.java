/*
 * Holds the message body length for a Content-Length header as an int and prints it in decimal.
 * clone copies the number and the parameters, and the no-argument constructor leaves the number at
 * 0.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Content-Length header.
 * 
 * Ex: Content-Length: 34
 * 
 */

public class ContentLengthHeader extends Header
{

    private int number;

    /**
     * Constructor
     */
    public ContentLengthHeader()
    {
    }

    /**
     * Constructs a content-length header from a bytes number.
     * 
     * @param number Message's length in bytes
     */
    public ContentLengthHeader(final int number)
    {
        this.setNumber(number);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final ContentLengthHeader out = new ContentLengthHeader();

        out.setNumber(this.getNumber());

        out.copyParameters(this);

        return out;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Content-Length";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // The stored int is printed as it is, sign included.
        sb.append(this.getNumber());
    }

    public int getNumber()
    {
        return this.number;
    }

    public void setNumber(final int number)
    {
        this.number = number;
    }
}
