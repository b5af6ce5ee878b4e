/*
 * Wraps one Call-ID string and prints it verbatim as the header value. equals compares only that
 * string, and clone copies it plus the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Call-ID header.
 * 
 * Ex: Call-ID: a8798kjsd8798c087eafdsaas8798e9acbeebsk@192.168.7.24
 * 
 */

public class CallIDHeader extends Header
{

    private String callId;

    /**
     * Constructor
     */
    public CallIDHeader()
    {
    }

    /**
     * Constructs a call id header from a CallId string.
     * 
     * @param callid The call id string.
     */
    public CallIDHeader(final String callid)
    {
        this.setCallId(callid);
    }

    /**
     * Creates a clone of the header.
     */
    public Header clone()
    {
        // Passes the string through the one-argument constructor, which stores it through
        // setCallId like any other caller.
        final CallIDHeader out = new CallIDHeader(this.getCallId());

        out.copyParameters(this);

        return out;
    }

    /**
     * Returns true if both headers have the same call id.
     */
    public boolean equals(final Object o)
    {
        if (o instanceof CallIDHeader && this.getCallId() != null && this.getCallId().equals(((CallIDHeader) o).getCallId()))
        {
            // Needs a non-null callId on this side, so a null one makes the header unequal even to
            // itself. Parameters play no part.
            return true;
        }
        return false;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Call-ID";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // A null callId appends the text "null".
        sb.append(this.getCallId());
    }

    public String getCallId()
    {
        return this.callId;
    }

    public void setCallId(final String callid)
    {
        this.callId = callid;
    }

}
