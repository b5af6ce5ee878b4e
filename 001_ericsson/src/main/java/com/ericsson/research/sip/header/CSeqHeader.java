/*
 * Holds a CSeq header's sequence number and method name and prints them as "number method"; for
 * example, 7 and "INVITE" give "7 INVITE". equals compares both but ignores parameters, and clone
 * copies both plus the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents CSeq header.
 * 
 * Ex: CSeq: 7 INVITE
 * 
 */

public class CSeqHeader extends Header
{
    /**
     * Left at 0 by the no-argument constructor.
     */
    private int number;

    private String method;

    /**
     * Constructor
     */
    public CSeqHeader()
    {
    }

    /**
     * Constructs a CSeq header from a Seq number and Method string.
     * 
     * @param number Request's sequence number
     * @param method Request's method
     */
    public CSeqHeader(final int number, final String method)
    {
        this.setNumber(number);
        this.setMethod(method);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final CSeqHeader out = new CSeqHeader();

        out.setMethod(this.getMethod());
        out.setNumber(this.getNumber());

        out.copyParameters(this);

        return out;
    }

    /**
     * Returns true if both headers have the same method and number.
     */
    public boolean equals(final Object o)
    {
        if (o instanceof CSeqHeader && this.getMethod() != null &&
            this.getMethod().equals(((CSeqHeader) o).getMethod()) &&
            this.getNumber() == ((CSeqHeader) o).getNumber())
        {
            // True only when this method is non-null and equal to the other's and the numbers
            // match. With a null method the result is false even for the same object.
            return true;
        }
        return false;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "CSeq";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // The int is written in decimal with no padding, and a negative number keeps its minus
        // sign. A null method prints as "null".
        sb.append(this.getNumber());
        sb.append(" ");
        sb.append(this.getMethod());
    }

    public int getNumber()
    {
        return this.number;
    }

    public void setNumber(final int number)
    {
        this.number = number;
    }

    public String getMethod()
    {
        return this.method;
    }

    public void setMethod(final String method)
    {
        this.method = method;
    }
}
