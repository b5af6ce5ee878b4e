/*
 * Carries any header whose name and value are given at runtime. Unlike the fixed headers, getName
 * returns the stored field, so toStringBuffer writes whatever name setName last received, followed
 * by a colon and the value.
 */
package com.ericsson.research.sip.header;

/**
 * Represents an Extension header.
 * 
 * Ex: P-Attendant-ID: QVI12345
 * 
 */

public class ExtensionHeader extends Header
{

    private String name;

    private String value;

    /**
     * Constructor
     */
    public ExtensionHeader()
    {
    }

    /**
     * Constructs an extension header from a name and a value.
     * 
     * @param name The header's name
     * @param value The header's value
     */
    public ExtensionHeader(final String name, final String value)
    {
        this.setName(name);
        this.setValue(value);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        final ExtensionHeader out = new ExtensionHeader();

        out.setName(this.getName());
        out.setValue(this.getValue());

        out.copyParameters(this);

        return out;
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer sb)
    {
        // The value is written verbatim, and a null value prints as "null".
        sb.append(this.getValue());
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(final String value)
    {
        this.value = value;
    }
}
