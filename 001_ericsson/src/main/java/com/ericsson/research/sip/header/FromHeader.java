/*
 * Holds the Address of a From header and prints it through that Address's own text form. clone
 * passes a cloned Address through the constructor, then copies the parameters.
 */
package com.ericsson.research.sip.header;

import com.ericsson.research.sip.address.Address;

/**
 * Represents From header.
 * 
 * Ex: From: Bob <...>;tag=1453791888
 * 
 */

public class FromHeader extends Header
{

    /**
     * A fresh empty Address, so printValue has an object to print even when the no-argument
     * constructor is used.
     */
    private Address address = new Address();

    /**
     * Constructor
     */
    public FromHeader()
    {
    }

    /**
     * Constructs from header from an address
     */
    public FromHeader(final Address address)
    {
        this.setAddress(address);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final FromHeader out = new FromHeader(this.getAddress().clone());

        out.copyParameters(this);

        return out;
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "From";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // Sets the separator flag on the stored Address itself before appending, so the flag stays
        // set on it afterwards.
        this.address.setSeparators(true);
        // StringBuffer.append(Object) writes the Address's toString.
        sb.append(this.getAddress());
    }

    public Address getAddress()
    {
        return this.address;
    }

    public void setAddress(final Address address)
    {
        this.address = address;
    }

}
