/*
 * Keeps a header's values as an ordered list of strings and prints them joined by commas. Values
 * can be appended one at a time or from an array, or replaced by the set methods.
 * clone(ListHeader) appends another list's values onto this one.
 */
package com.ericsson.research.sip.header;

import java.util.Vector;

/**
 * Represents ListHeader header.
 * 
 * Ex: Allow: INVITE, ACK, BYE
 * 
 */
public class ListHeader extends Header
{
    /**
     * Public, so callers can change the list directly; getValue casts each element to String.
     */
    public Vector values = new Vector();

    protected ListHeader()
    {
    }

    public Header clone()
    {
        return null;
    }

    public void clone(final ListHeader lh)
    {
        // Appends rather than replaces, so values already here stay ahead of the copied ones, and
        // both lists refer to the same string objects.
        int i = 0;
        for (i = 0; i < lh.values.size(); i++)
        {
            this.values.addElement(lh.values.elementAt(i));
        }
    }

    public String getName()
    {
        return null;
    }

    public void addValue(final String value)
    {
        this.values.addElement(value);
    }

    public void setValue(final String value)
    {
        // A new Vector replaces the old one, so a reference a caller took to the former list keeps
        // the old contents.
        this.values = new Vector();
        this.values.addElement(value);
    }

    public void addValues(final String value[])
    {
        for (int i = 0; i < value.length; i++)
        {
            this.values.addElement(value[i]);
        }
    }

    public void setValues(final String value[])
    {
        this.values = new Vector();
        this.addValues(value);
    }

    public int size()
    {
        return this.values.size();
    }

    public String getValue(final int index)
    {
        // Only an index at or past the end yields an empty string; a negative index reaches
        // elementAt and throws ArrayIndexOutOfBoundsException.
        if (index >= this.values.size())
        {
            return new String();
        }
        return (String) this.values.elementAt(index);
    }

    public boolean hasValue(final String name)
    {
        if (this.values.size() > 0)
        {
            for (int i = 0; i < this.values.size(); i++)
            {
                // The call is made on name, so a null name throws NullPointerException when the
                // list has values; an empty list returns false.
                if (name.equals(this.values.elementAt(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void printValue(final StringBuffer sb)
    {
        int i = 0;

        if (this.values.size() > 0)
        {
            sb.append(this.values.elementAt(0));
            for (i = 1; i < this.values.size(); i++)
            {
                // No space follows the comma, so INVITE, ACK and BYE print as INVITE,ACK,BYE; an
                // empty list writes nothing.
                sb.append(new StringBuffer().append(",").append(this.values.elementAt(i)).toString());
            }
        }

    }
}
