/*
 * Models a SIP or other URI as a scheme, user info, a host-port pair and a parameter set inherited
 * from Parameterable. Instances come from the constructors or from SipParser filling a fresh
 * object, and clone copies the parts so a copy can be changed on its own. equals combines
 * case-insensitive scheme and host checks with a two-way parameter comparison. Helper methods
 * derive the default port and transport from the scheme, and classify wildcard and server forms
 * from the host, the port and a type parameter.
 */
package com.ericsson.research.sip.address;

import com.ericsson.research.sip.SipConstants;
import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;
import com.ericsson.research.sip.util.Parameterable;
import com.ericsson.research.sip.util.Printable;

/**
 * <p>
 * The URI entity.
 * </p>
 * <p>
 * This definition should be as of RFC 3261.
 * </p>
 * 
 * @see Address
 * @see URI
 */
public class URI extends Parameterable implements Printable
{
    /**
     * The scheme of this URI.
     */
    private String scheme;

    /**
     * The user information.
     */
    private UserInfo userInfo = new UserInfo();

    /**
     * The host:port combination.
     */
    private HostPort hostPort = new HostPort();

    /**
     * The default constructor.
     */
    public URI()
    {
    }

    /**
     * Constructs an object by parsing the provided URI string.
     * 
     * @param uri the URI string to parse
     * @throws SipEngineException if the URI can't be parsed properly
     */
    public URI(String uri) throws SipEngineException
    {
        try
        {
            // The parser fills this object itself rather than returning a new URI. Its
            // ParseException is rethrown as a SipEngineException.
            SipParser.getParser(uri).SipURI(this);
        }
        catch (ParseException e)
        {
            throw new SipEngineException(e);
        }
    }

    /**
     * A default constructor that initializes the scheme and host port
     * fields.
     * 
     * @param scheme the non-null URI scheme
     * @param hostPort the non-null hostPort field
     */
    public URI(String scheme, HostPort hostPort)
    {
        this.setScheme(scheme);
        this.setHostPort(hostPort);
    }

    /**
     * A default constructor that initializes the scheme, user portion
     * and host port fields.
     * 
     * @param scheme the non-null URI scheme
     * @param hostPort the non-null hostPort field
     * @param userInfo the non-null userInfo field
     */
    public URI(String scheme, HostPort hostPort, UserInfo userInfo)
    {
        this.setScheme(scheme);
        this.setUserInfo(userInfo);
        this.setHostPort(hostPort);
    }

    /**
     * Compares one URIs parameters to be a subset of another URIs.
     * 
     * @param u1
     *            the parameter source URI.
     * @param u2
     *            the URI to compare the parameters against.
     * @return true if u2's parameters match u1's.
     */
    private static boolean parametersMatch(URI u1, URI u2)
    {
        // Only names present in u1 are checked. A name absent from u2 is allowed unless it is
        // user, ttl, method or maddr, which must appear on both sides. A name present in both must
        // have equal values.
        String[] names = u1.getParameterNames();

        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                String p1 = u1.getParameter(names[i]);
                String p2 = u2.getParameter(names[i]);

                // Values compare case-sensitively, so transport=TCP and transport=tcp do not
                // match.
                if ((p2 != null) && !p2.equals(p1))
                {
                    return false;
                }
                // These parameters must be present in both URIs
                if ((p2 == null) && (("user".equals(names[i])) || ("ttl".equals(names[i])) || ("method".equals(names[i])) || ("maddr".equals(names[i]))))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Override the equals method to handle URIs that contain matching
     * parameters.
     * 
     * @param other the other URI to compare to
     * @return true if scheme, user info and host port match and the
     *         parameters present in both URIs agree
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof URI)) return false;

        URI that = (URI) other;

        // Parameters are checked in both directions, so each side's required names must exist on
        // the other. For example, sip:a@proxy;transport=tcp equals sip:a@proxy because a lone
        // transport is tolerated, but sip:a@proxy;user=phone does not. Schemes and hosts ignore
        // case, while user info must match exactly.
        return parametersMatch(this, that) && parametersMatch(that, this) && ((this.getScheme() == null && that.getScheme() == null) || (this.getScheme() != null && this.getScheme()
                .equalsIgnoreCase(that.getScheme()))) && ((this.getUserInfo() == null && that.getUserInfo() == null) || (this.getUserInfo() != null && this.getUserInfo().equals(that.getUserInfo()))) &&
               ((this.getHostPort() == null && that.getHostPort() == null) || (this.getHostPort() != null && this.getHostPort().equals(that.getHostPort())));

    }

    /**
     * Returns a hash code consistent with equals. Only the scheme is used, folded the same way
     * equalsIgnoreCase folds it, since parameters are compared leniently.
     * 
     * @return the hash code of this URI
     */
    @Override
    public int hashCode()
    {
        int h = 0;
        String s = this.getScheme();
        if (s != null)
        {
            for (int i = 0; i < s.length(); i++)
            {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
        }
        return h;
    }

    /**
     * Provides a convenient: access to get a clone of this object.
     * 
     * @return a clone of this object
     */
    public URI clone()
    {
        URI tmp = new URI();
        // Parameters are taken over through copyParameters. The host-port and user info are
        // cloned, so editing them in the copy leaves this URI untouched.
        tmp.copyParameters(this);
        tmp.setScheme(this.getScheme());
        tmp.setHostPort(this.getHostPort().clone());
        tmp.setUserInfo(this.getUserInfo().clone());

        return tmp;
    }

    /**
     * Returns the port, or the default port for this scheme if the port
     * is undefined. If the scheme is not SIP based and the port is
     * undefined, the undefined port is returned.
     * 
     * @return the port to use
     */
    public int getSchemedPort()
    {
        // If no port has been specified...
        if (this.getHostPort().getPort() == HostPort.UNDEFINED_PORT)
        {
            // and scheme is sip
            if ("sip".equalsIgnoreCase(this.getScheme()))
            {
                // Defaults apply only when no port is set, and the scheme is compared ignoring
                // case. Thus sips with no port gives 5061, SIP gives 5060, and tel gives -1, while
                // an explicit port such as 5080 is returned for any scheme.
                return SipConstants.DEFAULT_SIP_PORT;
            }
            // and the scheme is sips
            if ("sips".equalsIgnoreCase(this.getScheme()))
            {
                return SipConstants.DEFAULT_SIPS_PORT;
            }
        }

        return this.getHostPort().getPort();
    }

    /**
     * Returns the transport for this URI. Returned values are as follows:
     * <ul>
     * <li><code>null</code> if the scheme is not SIP or SIPS</li>
     * <li>"tls" if the scheme is SIPS</li>
     * <li>"udp" if the scheme is SIP and no transport is set</li>
     * <li>the value of the "transport" parameter, if present and the scheme is SIP</li>
     * </ul>
     * 
     * @return the transport for this URI
     */
    public String getSchemedTransport()
    {
        // If SIP .. 
        if ("sip".equalsIgnoreCase(this.getScheme()))
            // .. get transport parameter or return udp:
            return this.getParameter("transport", "udp");
        
            // If SIPS ..
        if ("sips".equalsIgnoreCase(this.getScheme()))
            // .. return tls
            return "tls";

        // Otherwise, return null
        return null;
    }

    /**
     * Returns a boolean value indicating if this is a wildcard address.
     * 
     * @return boolean true if this is a wildcard address
     */
    public boolean isWildcard()
    {
        // The host must be exactly *, so a null host or a host such as *.proxy is not a wildcard.
        return "*".equals(this.getHostPort().getHost());
    }

    /**
     * Returns a boolean value indicating if this Address is a SIP server.
     * 
     * @return boolean true if this is the case
     */
    public boolean isServer()
    {
        // Returns true if either test below holds. The two can never both hold, since one needs a
        // wildcard host and the other a non-wildcard one.
        if (this.isShared() || this.isDedicated()) return true;
        return false;
    }

    /**
     * Returns a boolean value indicating if this Address is a SIP server
     * (shared).
     * 
     * @return boolean true if this is the case
     */
    public boolean isShared()
    {
        // Scheme sip, host *, no port and a type parameter of any value count as shared. Adding a
        // port such as 5060, or dropping type, makes it false. The -1 here is the same value as
        // HostPort.UNDEFINED_PORT.
        if (this.getScheme() != null && this.isWildcard() && (this.getHostPort().getPort() == -1) && (this.getParameter("type") != null)) return true;
        return false;
    }

    /**
     * Returns a boolean value indicating if this Address is a SIP server
     * (dedicated).
     * 
     * @return boolean true if this is the case
     */
    public boolean isDedicated()
    {
        // A set scheme with a null host counts as dedicated. A null host is never the wildcard, so
        // the middle test adds nothing once the host is null.
        if (this.getScheme() != null && !this.isWildcard() && (this.getHostPort().getHost() == null)) return true;
        return false;
    }

    /**
     * Appends this URI to the given StringBuffer, according to RFC 3261.
     * <p>
     * <pre>
     * SIP-URI          =  &quot;sip:&quot; [ userinfo ] hostport
     *                     uri-parameters [ headers ]
     * SIPS-URI         =  &quot;sips:&quot; [ userinfo ] hostport
     *                     uri-parameters [ headers ]
     * userinfo         =  ( user / telephone-subscriber ) [ &quot;:&quot; password ] &quot;@&quot;
     * user             =  1*( unreserved / escaped / user-unreserved )
     * user-unreserved  =  &quot;&amp;&quot; / &quot;=&quot; / &quot;+&quot; / &quot;$&quot; / &quot;,&quot; / &quot;;&quot; / &quot;?&quot; / &quot;/&quot;
     * password         =  *( unreserved / escaped /
     *                         &quot;&amp;&quot; / &quot;=&quot; / &quot;+&quot; / &quot;$&quot; / &quot;,&quot; )
     * hostport         =  host [ &quot;:&quot; port ]
     * host             =  hostname / IPv4address / IPv6reference
     * hostname         =  *( domainlabel &quot;.&quot; ) toplabel [ &quot;.&quot; ]
     * domainlabel      =  alphanum
     *                     / alphanum *( alphanum / &quot;-&quot; ) alphanum
     * toplabel         =  ALPHA / ALPHA *( alphanum / &quot;-&quot; ) alphanum
     * 
     * IPv4address      =  1*3DIGIT &quot;.&quot; 1*3DIGIT &quot;.&quot; 1*3DIGIT &quot;.&quot; 1*3DIGIT
     * IPv6reference    =  &quot;[&quot; IPv6address &quot;]&quot;
     * IPv6address      =  hexpart [ &quot;:&quot; IPv4address ]
     * hexpart          =  hexseq / hexseq &quot;::&quot; [ hexseq ] / &quot;::&quot; [ hexseq ]
     * hexseq           =  hex4 *( &quot;:&quot; hex4)
     * hex4             =  1*4HEXDIG
     * port             =  1*5DIGIT
     * </pre>
     * 
     * @param sb StringBuffer which is changed to contain a string
     *            representation of the object
     * @see Address
     */
    public void toStringBuffer(StringBuffer sb)
    {
        // Without a scheme, user info and host-port are left out and only the parameters are
        // printed, so an empty URI prints only what printParameters emits.
        if (this.getScheme() != null)
        {
            sb.append(this.getScheme());
            sb.append(":");
            this.getUserInfo().toStringBuffer(sb);
            this.getHostPort().toStringBuffer(sb);
        }

        this.printParameters(sb);
    }

    /**
     * @see URI#toStringBuffer
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        this.toStringBuffer(sb);
        return sb.toString();
    }

    /**
     * Returns the underlying scheme of this URI.
     * 
     * @return the scheme value
     */
    public String getScheme()
    {
        return this.scheme;
    }

    /**
     * Sets the scheme of this URI.
     * 
     * @param scheme the scheme to set
     */
    public void setScheme(String scheme)
    {
        // Any string is accepted, including a non-SIP scheme. A null scheme makes toStringBuffer
        // print only parameters and makes isShared and isDedicated false.
        this.scheme = scheme;
    }

    /**
     * Returns the userInfo part of this URI.
     * 
     * @return the userInfo
     */
    public UserInfo getUserInfo()
    {
        return this.userInfo;
    }

    /**
     * Sets the userInfo part of this URI.
     * 
     * @param userInfo the userInfo to set
     */
    public void setUserInfo(UserInfo userInfo)
    {
        // clone calls methods on this value, and so does toStringBuffer when a scheme is set,
        // while equals accepts null.
        this.userInfo = userInfo;
    }

    /**
     * Returns the hostPort part of this URI.
     * 
     * @return the hostPort
     */
    public HostPort getHostPort()
    {
        return this.hostPort;
    }

    /**
     * Sets the hostPort part of this URI.
     * 
     * @param hostPort the hostPort to set
     */
    public void setHostPort(HostPort hostPort)
    {
        // clone, isWildcard, getSchemedPort and printing all call methods on this value, so it
        // should not be null, even though equals tolerates null.
        this.hostPort = hostPort;
    }
}
