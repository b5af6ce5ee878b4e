/*
 * Holds either a wildcard or an ordered list of Contact entries and prints them as "*" or as the
 * contacts joined by commas. Each constructor puts its single contact at the front of the list.
 * clone copies the flag, a clone of each contact in order, and the parameters.
 */
package com.ericsson.research.sip.header;

import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.address.URI;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents Contact header.
 * 
 * Ex: Contact: "John" <...>;q=0.9;expires=02:00:00
 * 
 */

public class ContactHeader extends Header
{
    /**
     * When true, printValue writes "*" and ignores any contacts still in the list.
     */
    private boolean wildcard;

    /**
     * A raw Vector of Contact objects. getContact and printValue cast each element, so any other
     * type fails there with ClassCastException.
     */
    private Vector contacts = new Vector();

    /**
     * Constructor
     */
    public ContactHeader()
    {
    }

    /**
     * Constructs a contact header from a contact's URI.
     */
    public ContactHeader(final URI uri)
    {
        this.addContact(new Contact(uri), true);
    }

    /**
     * Constructs a contact header from an address.
     */
    public ContactHeader(final Address address)
    {
        this.addContact(new Contact(address), true);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final ContactHeader out = new ContactHeader();

        out.setWildcard(this.isWildcard());

        for (int i = 0; i < this.getNumberOfContacts(); i++)
        {
            // Passing false appends each clone, so the copy keeps the original order; passing true
            // would reverse it.
            out.addContact(this.getContact(i).clone(), false);
        }

        out.copyParameters(this);

        return out;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Contact";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        if (this.isWildcard())
        {
            sb.append("*");
            return;
        }

        final Enumeration e = this.contacts.elements();
        while (e.hasMoreElements())
        {
            ((Contact) e.nextElement()).toStringBuffer(sb);
            if (e.hasMoreElements())
            {
                // Commas go only between contacts, with no space, so three contacts print as
                // a,b,c.
                sb.append(",");
            }
        }
    }

    /**
     * With head true the contact is inserted at index 0 and the others shift back; with false it
     * is appended at the end.
     */
    public void addContact(final Contact contact, final boolean head)
    {
        if (head)
        {
            this.contacts.insertElementAt(contact, 0);
            return;
        }
        this.contacts.addElement(contact);
    }

    public Contact getContact(final int index)
    {
        // An index outside 0 to size-1 makes Vector.elementAt throw
        // ArrayIndexOutOfBoundsException.
        return (Contact) this.contacts.elementAt(index);
    }

    public int getNumberOfContacts()
    {
        return this.contacts.size();
    }

    public boolean isWildcard()
    {
        return this.wildcard;
    }

    public void setWildcard(final boolean wildcard)
    {
        this.wildcard = wildcard;
    }
}
