/*
 * Models an Accept-Contact header whose value is always the single wildcard "*"; anything after it
 * comes only from the inherited parameters, and those are all that clone copies.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Accept-Contact header.
 * 
 * Ex: Accept-Contact: *;require;explicit
 */

public class Accept_ContactHeader extends Header
{

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final Accept_ContactHeader out = new Accept_ContactHeader();

        out.copyParameters(this);

        return out;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Accept-Contact";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // The value never varies, so headers of this class differ only in their parameters.
        sb.append("*");
    }
}
