/*
 * Wraps one event package name for an Event header and prints it verbatim. equals compares only
 * that name, and clone copies it plus the parameters.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Event header.
 * 
 * Ex: Event: presence
 */

public class EventHeader extends Header
{

    private String event;

    /**
     * Constructor
     */
    public EventHeader()
    {
    }

    /**
     * Constructs an event header from an Event string.
     * 
     * @param event The event string.
     */
    public EventHeader(final String event)
    {
        this.setEvent(event);
    }

    /**
     * Creates a clone of the header.
     */
    public Header clone()
    {
        final EventHeader out = new EventHeader();

        out.setEvent(this.getEvent());

        out.copyParameters(this);

        return out;
    }

    /**
     * Returns true if both headers have the same event.
     */
    public boolean equals(final Object o)
    {
        if (o instanceof EventHeader && this.getEvent() != null && this.getEvent().equals(((EventHeader) o).getEvent()))
        {
            // Reached only when this event is non-null and equal to the other's. Parameters are
            // ignored, so two headers that differ only in parameters count as equal.
            return true;
        }
        return false;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Event";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // A null event appends the text "null".
        sb.append(this.getEvent());
    }

    public String getEvent()
    {
        return this.event;
    }

    public void setEvent(final String event)
    {
        this.event = event;
    }
}
