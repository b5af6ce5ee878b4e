/*
 * Holds the RAck triple: the response sequence number, the CSeq number of the request and its
 * method. It prints them space-separated in that order, so 776656, 1 and INVITE give "776656 1
 * INVITE". equals compares all three but not the parameters; clone copies all three and the
 * parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents RAck header.
 * 
 * Ex: RAck: 776656 1 INVITE
 */

public class RAckHeader extends Header
{
    /**
     * Printed first.
     */
    private int rSeqNumber;

    /**
     * Printed second, before the method.
     */
    private int cSeqNumber;

    private String method;

    /**
     * Constructor
     */
    public RAckHeader()
    {
    }

    /**
     * Constructs a RAck header
     * 
     * @param rseq
     *            Response's sequence number.
     * @param cseq
     *            Sequence number of initial request.
     * @param method
     *            Method of the initial request
     */
    public RAckHeader(final int rseq, final int cseq, final String method)
    {
        setRSeqNumber(rseq);
        setCSeqNumber(cseq);
        setMethod(method);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final RAckHeader out = new RAckHeader();

        out.setMethod(this.getMethod());
        out.setRSeqNumber(this.getRSeqNumber());
        out.setCSeqNumber(this.getCSeqNumber());

        out.copyParameters(this);

        return out;
    }

    /**
     * Returns true if both headers have the same method and sequence numbers.
     */
    public boolean equals(final Object o)
    {
        if (o instanceof RAckHeader && this.getMethod() != null &&
            this.getMethod().equals(((RAckHeader) o).getMethod()) &&
            this.getRSeqNumber() == ((RAckHeader) o).getRSeqNumber() &&
            this.getCSeqNumber() == ((RAckHeader) o).getCSeqNumber())
        {
            // True only when the method on this side is non-null and all three values match. A
            // null method makes the result false even against itself.
            return true;
        }
        return false;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "RAck";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        sb.append(this.getRSeqNumber());
        sb.append(" ");
        sb.append(this.getCSeqNumber());
        sb.append(" ");
        // A null method appends the text "null".
        sb.append(this.getMethod());
    }

    public int getRSeqNumber()
    {
        return rSeqNumber;
    }

    public int getCSeqNumber()
    {
        return cSeqNumber;
    }

    public void setRSeqNumber(final int number)
    {
        this.rSeqNumber = number;
    }

    public void setCSeqNumber(final int number)
    {
        this.cSeqNumber = number;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(final String method)
    {
        this.method = method;
    }
}
