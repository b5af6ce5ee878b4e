/*
 * Holds a single RSeq sequence number and prints it in decimal. equals compares only that number,
 * and clone copies it with the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents RSeq header.
 * 
 * Ex: RSeq: 776656
 */

public class RSeqHeader extends Header
{

    /**
     * Left at 0 by the no-argument constructor.
     */
    private int number;

    /**
     * Constructor
     */
    public RSeqHeader()
    {
    }

    /**
     * Constructs RSeq header from a Seq number.
     * 
     * @param number
     *            Sequence number
     */
    public RSeqHeader(final int number)
    {
        this.setNumber(number);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final RSeqHeader out = new RSeqHeader();

        out.setNumber(this.getNumber());

        out.copyParameters(this);

        return out;
    }

    /**
     * Returns true if both headers have the same sequence number.
     */
    public boolean equals(final Object o)
    {
        if (o instanceof RSeqHeader && this.getNumber() == ((RSeqHeader) o).getNumber())
        {
            // No null case exists here, since only an int is compared. Two RSeq headers with the
            // same number are equal whatever their parameters.
            return true;
        }
        return false;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "RSeq";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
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
