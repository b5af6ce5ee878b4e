/*
 * Holds one Allow-Events value as a single unparsed string and prints it verbatim after the header
 * name. clone copies that string and the parameters into a fresh instance.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Allow-Events header.
 * 
 * Ex: Allow-Events: presence
 */

public class AllowEventsHeader extends Header
{

    private String events;

    /**
     * Constructor
     */
    public AllowEventsHeader()
    {
    }

    /**
     * Constructs an Allow-Events header from an events string.
     * 
     * @param events The events string.
     */
    public AllowEventsHeader(final String events)
    {
        setEvents(events);
    }

    /**
     * Creates a clone of the header.
     */
    public Header clone()
    {
        final AllowEventsHeader out = new AllowEventsHeader();

        out.setEvents(this.getEvents());

        out.copyParameters(this);

        return out;
    }

    /**
     * Returns true if both headers have the same events.
     */
    public boolean equals(final Object o)
    {
        // TODO Check also the parameters?
        if (o instanceof AllowEventsHeader && this.getEvents() != null &&
                this.getEvents().equals(((AllowEventsHeader) o).getEvents()))
        {
            // Reached only when this header's events is non-null and equal to the other's.
            // Parameters are not compared, and a null events makes even a header compared with
            // itself unequal.
            return true;
        }
        return false;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Allow-Events";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // A null events appends the text "null", as StringBuffer.append does for a null String.
        sb.append(this.getEvents());
    }

    public String getEvents()
    {
        return this.events;
    }

    public void setEvents(final String events)
    {
        this.events = events;
    }
}
