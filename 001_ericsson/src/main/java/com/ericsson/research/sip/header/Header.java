/*
 * Base class for every header. Each subclass supplies a name, a value printer and a clone.
 * toStringBuffer assembles the line as the name, ": ", the value and the inherited parameters,
 * ending in CRLF; Max-Forwards 70 gives "Max-Forwards: 70\r\n".
 */
package com.ericsson.research.sip.header;

import com.ericsson.research.sip.util.Parameterable;
import com.ericsson.research.sip.util.Printable;

/**
 * Common class for header implementation.
 * 
 */

public abstract class Header extends Parameterable implements Printable
{

    public abstract Header clone();

    public abstract String getName();

    public abstract void printValue(StringBuffer sb);

    public void toStringBuffer(final StringBuffer sb)
    {
        sb.append(this.getName());
        sb.append(":");
        sb.append(" ");
        this.printValue(sb);
        this.printParameters(sb);
        sb.append("\r\n");
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        this.toStringBuffer(sb);
        return sb.toString();
    }

    /**
     * Returns only what printValue writes: no name, no line ending, and no parameters unless
     * printValue itself writes them.
     */
    public String getValue()
    {
        final StringBuffer sb = new StringBuffer();
        this.printValue(sb);
        return sb.toString();
    }

}
