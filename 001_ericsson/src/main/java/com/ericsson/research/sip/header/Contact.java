/*
 * A contact entry: an Address plus its own parameters, printed as the address followed by those
 * parameters. ContactHeader holds a list of these. A Contact is not a header itself, so it prints
 * no name or line ending.
 */
package com.ericsson.research.sip.header;

/**
 * Represents contact. Contact is not a header itself, but is used in contact related headers.
 */

public class Contact extends com.ericsson.research.sip.util.Parameterable implements com.ericsson.research.sip.util.Printable
{

    /**
     * Starts as a new empty Address, so the URI constructor and toStringBuffer always have an
     * object to work on.
     */
    private com.ericsson.research.sip.address.Address address = new com.ericsson.research.sip.address.Address();

    /**
     * Constructor
     */
    public Contact()
    {
    }

    /**
     * Constructs a contact from a contact's URI.
     */
    public Contact(final com.ericsson.research.sip.address.URI uri)
    {
        this.address.setURI(uri);
    }

    /**
     * Constructs a contact from an address.
     */
    public Contact(final com.ericsson.research.sip.address.Address address)
    {
        // Stores address.clone() rather than the argument itself, while setAddress keeps the exact
        // reference it is given.
        this.address = address.clone();
    }

    /**
     * Creates a copy of the contact.
     */
    public Contact clone()
    {
        final Contact out = new Contact();

        out.setAddress(this.getAddress().clone());

        out.copyParameters(this);

        return out;
    }

    /**
     * Adds the address and the parameters of this contact to the given string buffer.
     */
    public void toStringBuffer(final StringBuffer sb)
    {
        // This changes the separator setting of the stored Address before printing. The change
        // stays on that object afterwards, including when the same object is reached through
        // getAddress.
        this.address.setSeparators(true);

        this.address.toStringBuffer(sb);
        this.printParameters(sb);
    }

    /**
     * Prints this.
     */
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        this.toStringBuffer(sb);
        return sb.toString();
    }

    public com.ericsson.research.sip.address.Address getAddress()
    {
        return this.address;
    }

    public void setAddress(final com.ericsson.research.sip.address.Address address)
    {
        this.address = address;
    }

}
