/*
 * Holds the host and optional port of a SIP URI as a mutable pair with no validation. Any string
 * or int is stored as given, and -1 marks a missing port. Equality, cloning and printing all work
 * from those two fields, and isIPAddress asks SipParser whether the host parses as an IPv4
 * address.
 */
package com.ericsson.research.sip.address;

import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;
import com.ericsson.research.sip.util.Printable;

/**
 * <p>
 * The Host + port entity, used by SIP URIs.
 * </p>
 * <p>
 * This basically represents the <code>host[:port]</code> part of a SIP
 * URI, where <code>host</code> can be either an IP address or a host name
 * and <code>port</code> is a port number (not necessarily in the range of
 * displayable ports, etc...). If no port is present, this will be set to
 * the value {@link #UNDEFINED_PORT}.
 * </p>
 */
public class HostPort implements Printable
{
    /**
     * A constant declaring the default value for the port, if none.
     * Must be outside allowed port numbers, i.e. below 0 or above 65535.
     */
    public static final int UNDEFINED_PORT = -1;

    /**
     * The host, or null if not set.
     */
    private String host;

    /**
     * The Port. Default (undefined) is -1.
     */
    private int port = UNDEFINED_PORT;

    /**
     * The default constructor.
     */
    public HostPort()
    {
    }

    /**
     * A default constructor that allows the host field to be initialized.
     * 
     * @param host the non-null host field value to use
     */
    public HostPort(String host)
    {
        // The port keeps its initial UNDEFINED_PORT value.
        this.setHost(host);
    }

    /**
     * A default constructor that allows both host and port field to be
     * initialized at the same time.
     * 
     * @param host the non-null host field value to use
     * @param port any port number
     */
    public HostPort(String host, int port)
    {
        this.setHost(host);
        this.setPort(port);
    }

    /**
     * Override the equals method to handle HostPorts that contains
     * matching sub-Objects.
     * 
     * @param other
     *            the other HostPort to compare to
     * @return true if all components match
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof HostPort)) return false;

        HostPort that = (HostPort) other;

        // Hosts compare ignoring case, so PROXY matches proxy, but ports must be identical. An
        // undefined port (-1) never equals an explicit one, not even the scheme's default port.
        return ((this.getHost() == null && that.getHost() == null) || (this.getHost() != null && this.getHost().equalsIgnoreCase(that.getHost()))) && this.getPort() == that.getPort();
    }

    /**
     * Returns a hash code consistent with {@link #equals(Object)}, folding
     * the case of the host the same way as equalsIgnoreCase.
     * 
     * @return the hash code of this HostPort
     */
    @Override
    public int hashCode()
    {
        int h = 0;
        if (this.getHost() != null)
        {
            for (char c : this.getHost().toCharArray())
            {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
            }
        }
        return 31 * h + this.getPort();
    }

    /**
     * Provides a convenient: access to get a clone of this object.
     * 
     * @return a clone of this object
     */
    public HostPort clone()
    {
        HostPort tmp = new HostPort();
        // Copying the fields gives a full copy, because a String and an int are the whole state.
        tmp.setHost(this.getHost());
        tmp.setPort(this.getPort());
        return tmp;
    }

    /**
     * Returns whether the host of this HostPort object is an IPv4 address.
     * 
     * @return boolean true if the host is an IPv4 address
     */
    public boolean isIPAddress()
    {
        try
        {
            // The result depends only on whether the parser throws. A ParseException means the
            // host did not parse as IPv4.
            SipParser.getParser(this.getHost())._ipv4address();
            return true;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    /**
     * Appends this host port to the given StringBuffer.
     * 
     * @param sb
     *            the StringBuffer to alter to represent this HostPort
     * @see HostPort#toString()
     */
    public void toStringBuffer(StringBuffer sb)
    {
        if (this.getHost() != null) sb.append(this.getHost());
        if (this.getPort() != UNDEFINED_PORT)
        {
            // The colon is added only when a host was printed. Host proxy with port 5060 gives
            // proxy:5060, no host with 5060 gives 5060, and proxy with -1 gives proxy.
            if (this.getHost() != null) sb.append(":");
            sb.append(this.getPort());
        }
    }

    /**
     * Returns this host port as a String, in the form:<br>
     * <code>host[:port]</code>.<br>
     * <br>
     * Note that the square brackets around the port must not be
     * included, and instead helps indicating the optionality of the
     * port.
     * 
     * @see Printable#toStringBuffer(StringBuffer)
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        this.toStringBuffer(sb);
        return sb.toString();
    }

    /**
     * Returns the host portion.
     * 
     * @return the host value, or null
     */
    public String getHost()
    {
        return this.host;
    }

    /**
     * Sets the host portion. This may be an IP address or a host.
     * 
     * @param host
     *            the host field
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * Returns the port. May be -1, which actually means that no port has
     * been defined. Compare with {@link HostPort#UNDEFINED_PORT} to
     * decide whether a port is defined.
     * 
     * @return the port number, valid or not valid
     */
    public int getPort()
    {
        return this.port;
    }

    /**
     * Sets the port. A port is usually a valid port number, but may have
     * the value {@link HostPort#UNDEFINED_PORT} to declare that no port is
     * defined, or it may have any other value, which is invalid.
     * 
     * @param port an integer that is either undefined, valid or invalid
     */
    public void setPort(int port)
    {
        // There is no range check, so values such as 70000 or -5 are kept and printed. Only -1 is
        // treated as absent.
        this.port = port;
    }
}
