/*
 * Holds a SIP name-addr made of an optional display name, a flag that forces angle brackets, and a
 * URI that starts as an empty URI object. An Address is built directly, by cloning, or by parsing
 * a string with SipParser, and toStringBuffer rebuilds the text form from the same three fields.
 * Equality looks only at the display name and the URI, so two addresses that differ only in the
 * bracket flag compare equal.
 */
package com.ericsson.research.sip.address;

import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;
import com.ericsson.research.sip.util.Printable;

/**
 * A wrapper class for the SIP name addr specification.
 * <p>
 * This definition should be as of RFC 3261.
 * 
 * @see Address
 * @see URI
 */
public class Address implements Printable
{
    /**
     * The display name to represent this address.
     */
    private String displayName;

    /**
     * True if the URI is printed inside "&lt;", "&gt;" even when no
     * display name is given, false otherwise.
     */
    private boolean separators;

    /**
     * The URI of this address.
     */
    private URI uri = new URI();

    /**
     * The default constructor.
     */
    public Address()
    {
    }

    /**
     * A default constructor that sets a URI object (that may not be null).
     * 
     * @param uri a non-null URI object
     */
    public Address(URI uri)
    {
        // The URI is stored as given, so callers must pass a non-null one: toStringBuffer, clone
        // and getURIWithoutParams all call methods on it.
        this.setURI(uri);
    }

    /**
     * A default constructor that sets the URI object and the Address
     * display name.
     * 
     * @param displayName the name to represent the entity behind this
     *                    address, or null
     * @param uri a non-null URI object
     */
    public Address(String displayName, URI uri)
    {
        this.setURI(uri);
        this.setDisplayName(displayName);
    }

    /**
     * A constructor that parses the string given as parameter and sets
     * the values of the Address accordingly.
     * 
     * @param nameaddr a non-null name-addr string
     * @throws SipEngineException if the string can't be parsed
     */
    public Address(String nameaddr) throws SipEngineException
    {
        try
        {
            // The parser returns a separate Address, so its three fields are copied into this one,
            // since a constructor cannot replace itself. A ParseException is rethrown wrapped in a
            // SipEngineException.
            Address parsed = SipParser.getParser(nameaddr).SipAddress();
            this.setDisplayName(parsed.displayName);
            this.setSeparators(parsed.separators);
            this.setURI(parsed.uri);
        }
        catch (ParseException e)
        {
            throw new SipEngineException(e);
        }
    }

    /**
     * Override the equals method to handle Addresses that contains matching
     * components.
     * 
     * @param other
     *            the other Address to compare to
     * @return true if the display names and the URIs match
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Address)) return false;
        Address o = (Address) other;
        // Each pair counts as equal when both values are null or both are equal. Display names
        // compare case-sensitively, and URIs compare through URI.equals, which tolerates some
        // parameters being missing on one side.
        return ((this.getDisplayName() == null && o.getDisplayName() == null) || (this.getDisplayName() != null && this.getDisplayName().equals(o.getDisplayName()))) &&
               ((this.getURI() == null && o.getURI() == null) || (this.getURI() != null && this.getURI().equals(o.getURI())));
    }

    /**
     * Returns a hash code consistent with {@link #equals(Object)}.
     * 
     * @return the hash code built from the display name and the URI
     */
    @Override
    public int hashCode()
    {
        int result = (this.getDisplayName() == null) ? 0 : this.getDisplayName().hashCode();
        result = 31 * result + ((this.getURI() == null) ? 0 : this.getURI().hashCode());
        return result;
    }

    /**
     * Provides a convenient: access to get a clone of this object.
     * 
     * @return a clone of this object
     */
    public Address clone()
    {
        Address tmp = new Address();
        // The URI is cloned, so changing the copy's URI leaves this address unchanged. The display
        // name String is shared, which is harmless because strings cannot be changed.
        tmp.setURI(this.getURI().clone());
        tmp.setDisplayName(this.getDisplayName());
        tmp.setSeparators(this.isSeparators());

        return tmp;
    }

    /**
     * Returns this addr spec as a uri with no parameters.
     * 
     * @return this addr spec as an URL w/o parameters
     */
    public String getURIWithoutParams()
    {
        StringBuffer sb = new StringBuffer();

        // A wildcard URI is printed as "*".
        if (this.getURI().isWildcard())
        {
            sb.append("*");
        }
        else
        {
            // This works on a clone because removeParameters changes the URI in place. Stripping
            // this address's own URI would alter it for every later use.
            URI u = this.getURI().clone();
            u.removeParameters();
            u.toStringBuffer(sb);
        }

        return sb.toString();
    }

    /**
     * Appends this address to the given StringBuffer, according to RFC 3261.
     * <p>
     * <pre>
     * name-addr      =  [ display-name ] LAQUOT addr-spec RAQUOT
     * addr-spec      =  SIP-URI / SIPS-URI / absoluteURI
     * display-name   =  *(token LWS)/ quoted-string
     * </pre>
     * 
     * @param sb
     *            StringBuffer which is changed to contain a string
     *            representation of the object
     * @see URI
     */
    @Override
    public void toStringBuffer(StringBuffer sb)
    {
        // The display name is printed as given, followed by a space.
        if (this.getDisplayName() != null)
        {
            sb.append(this.getDisplayName());
            sb.append(" ");
        }
        // If separators are requested or a display name is given the
        // name-addr must thus be separated by the literal angle brackets
        if (this.isSeparators() || this.getDisplayName() != null)
        {
            // Display name Support with URI sip:help@proxy prints Support <sip:help@proxy>. With
            // no display name and separators false it prints sip:help@proxy, and with separators
            // true alone it prints <sip:help@proxy>.
            sb.append("<");
        }
        // Add the URI (with parameters)
        this.getURI().toStringBuffer(sb);

        // If separators are requested or a display name is given the
        // name-addr must thus be separated by the literal angle
        // brackets
        if (this.isSeparators() || this.getDisplayName() != null)
        {
            sb.append(">");
        }
    }

    /**
     * @see Address#toStringBuffer(StringBuffer)
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        this.toStringBuffer(sb);
        return sb.toString();
    }

    /**
     * Returns the display name representation of the Address.
     * 
     * @return the display name, or null
     */
    public String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * Sets the display name representation of the Address.
     * 
     * @param displayName the display name to set, or null
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Returns the URI for this Address.
     * 
     * @return the URI
     */
    public URI getURI()
    {
        return this.uri;
    }

    /**
     * Sets the URI for this Address.
     * 
     * @param uri a non-null URI instance
     */
    public void setURI(URI uri)
    {
        this.uri = uri;
    }

    /**
     * Returns true if this address exposes separators.
     * 
     * @return boolean true if this address exposes separators
     */
    public boolean isSeparators()
    {
        return this.separators;
    }

    /**
     * Sets whether this address exposes separators. By default false, i.e.
     * &lt; and &gt; may be omitted if no display name is present.
     * 
     * @param separators
     *            if this address shall expose separators
     */
    public void setSeparators(boolean separators)
    {
        // This flag affects only printing: equals ignores it, and a display name forces the
        // brackets whatever its value.
        this.separators = separators;
    }
}
