/*
 * Holds the optional user name and password that precede the @ in a SIP URI, both plain strings
 * that may be null. Equality, cloning and printing all read these two fields, and printing emits
 * nothing when there is no user.
 */
package com.ericsson.research.sip.address;

import com.ericsson.research.sip.util.Printable;

/**
 * <p>
 * Wrapper class for User information.
 * </p>
 * <p>
 * This definition should be as of RFC 3261.
 * </p>
 * 
 * @see Address
 * @see URI
 */
public class UserInfo implements Printable
{
    /**
     * The user name string. (&lt;user&gt; in SIP URI).
     */
    private String user;

    /**
     * The password string. (&lt;password&gt; in SIP URI).
     */
    private String password;

    /**
     * The default constructor.
     */
    public UserInfo()
    {
    }

    /**
     * The user name.
     * 
     * @param user the user name
     */
    public UserInfo(final String user)
    {
        this.setUser(user);
    }

    /**
     * The user's name, and the password string.
     * 
     * @param user the user name
     * @param password the associated password
     */
    public UserInfo(final String user, final String password)
    {
        this.setUser(user);
        this.setPassword(password);
    }

    /**
     * Implements a complete equality check, verifying that all defined
     * (i.e. non-null) fields have the same value as the corresponding
     * fields in the other object. If only one object has a null value in
     * the corresponding field, this is an inequality (i.e. there is no
     * place where a null value could mean anything else than "don't
     * match anything there").
     * 
     * @param other the object to compare to
     * @return true If and only if all fields have the exact same value,
     *         and same availability
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof UserInfo)) return false;

        UserInfo that = (UserInfo) other;

        // Both fields compare case-sensitively, and null matches only null. User u1 equals u1, but
        // u1 with password p1 differs from u1 with no password.
        return ((this.getUser() == null && that.getUser() == null) || (this.getUser() != null && this.getUser().equals(that.getUser()))) &&
               ((this.getPassword() == null && that.getPassword() == null) || (this.getPassword() != null && this.getPassword().equals(that.getPassword())));
    }

    /**
     * Returns a hash code consistent with {@link #equals(Object)}.
     * 
     * @return the hash code built from the user and password
     */
    @Override
    public int hashCode()
    {
        int result = (this.getUser() == null) ? 0 : this.getUser().hashCode();
        result = 31 * result + ((this.getPassword() == null) ? 0 : this.getPassword().hashCode());
        return result;
    }

    /**
     * Provides a convenient: access to get a clone of this object.
     * 
     * @return a clone of this object
     */
    public UserInfo clone()
    {
        UserInfo tmp = new UserInfo();
        // Copying the two String references gives an independent object, since strings cannot be
        // changed.
        tmp.setUser(this.getUser());
        tmp.setPassword(this.getPassword());
        return tmp;
    }

    /**
     * Appends the userinfo part of a SIP URI to the given StringBuffer,
     * according to RFC 3261.
     * <p>
     * <pre>
     * SIP-URI          =  &quot;sip:&quot; [ userinfo ] hostport
     *                     uri-parameters [ headers ]
     * SIPS-URI         =  &quot;sips:&quot; [ userinfo ] hostport
     *                     uri-parameters [ headers ]
     *
     * userinfo         =  ( user / telephone-subscriber ) [ &quot;:&quot; password ] &quot;@&quot;
     * user             =  1*( unreserved / escaped / user-unreserved )
     * user-unreserved  =  &quot;&amp;&quot; / &quot;=&quot; / &quot;+&quot; / &quot;$&quot; / &quot;,&quot; / &quot;;&quot; / &quot;?&quot; / &quot;/&quot;
     * password         =  *( unreserved / escaped /
     *                         &quot;&amp;&quot; / &quot;=&quot; / &quot;+&quot; / &quot;$&quot; / &quot;,&quot; )
     * </pre>
     * 
     * @param sb StringBuffer which is changed to contain a string
     *            representation of the object
     * @see URI
     */
    public void toStringBuffer(StringBuffer sb)
    {
        // The optional userInfo part.
        if (this.getUser() != null)
        {
            sb.append(this.getUser());
            // A password is printed only after a user. User u1 with password p1 gives u1:p1@, u1
            // alone gives u1@, and a password with a null user prints nothing at all.
            if (this.getPassword() != null)
            {
                sb.append(":");
                sb.append(this.getPassword());
            }
            // The trailing @ is part of this output, so URI.toStringBuffer can append the
            // host-port directly after it.
            sb.append("@");
        }
    }

    /**
     * @see UserInfo#toStringBuffer(StringBuffer)
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        this.toStringBuffer(sb);
        return sb.toString();
    }

    /**
     * Returns the user name.
     * 
     * @return the user name, or null
     */
    public String getUser()
    {
        return this.user;
    }

    /**
     * Sets the user name.
     * 
     * @param user the user name, or null
     */
    public void setUser(String user)
    {
        // A null user removes the whole userinfo part from printed URIs, even if a password is
        // still set.
        this.user = user;
    }

    /**
     * Returns the password string.
     * 
     * @return the password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Sets the password.
     * 
     * @param password the password to set, or null
     */
    public void setPassword(String password)
    {
        // The password is stored even without a user, but in that case it is never printed. equals
        // still compares it.
        this.password = password;
    }
}
