package com.ericsson.research.warp.api;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 ** Encapsulates a single Warp message.
 */
public class Message
{
    public static final String                    MIME_TYPE = "application/x-warp-message";
    
    protected HashMap            headers   = new HashMap();
    protected byte[]             data;
    
    /**
     * Initializes an empty message.
     */
    public Message()
    {
    }
    
    /**
     * Clones a message.
     * 
     * @param message
     *            the message to be duplicated.
     */
    protected Message(final Message message)
    {
        this.headers = message.headers;
        this.data = message.data;
    }
    
    /**
     * Constructor.
     * 
     * @param method
     *            the Warp method. e.g. POST, EVENT, etc.
     * @param destination
     *            the destination URL
     */
    public Message(final String method, final WarpURI destination)
    {
        this.setHeader(HeaderName.Method, method);
        this.setHeader(HeaderName.To, destination.toString());
    }
    
    /**
     * Returns all the headers in the Message
     * 
     * @return
     */
    public Set<String> getHeaderNames()
    {
        return this.headers.keySet();
    }
    
    /**
     * Returns a map of all the headers in the Message
     * 
     * @return
     */
    public Map getHeaders()
    {
        return this.headers;
    }
    
    /**
     * Sets a header value.
     * 
     * @param name
     *            header name.
     * @param value
     *            header value.
     */
    public void setHeader(final HeaderName name, final String value)
    {
        this.setHeader(name.toString(), value);
    }
    
    /**
     * Sets the value of a given header.
     * 
     * @param name
     *            header name.
     * @param value
     *            header value.
     * @throws IllegalArgumentException
     *             if name or value are null.
     */
    public void setHeader(final String name, final String value)
    {
        if ((name == null) || (value == null))
            throw new IllegalArgumentException();
        this.headers.put(name.toLowerCase(), value);
    }
    
    /**
     * Returns the value of a header
     * 
     * @param name
     *            header name.
     * @return header value.
     */
    public String getHeader(final HeaderName name)
    {
        return this.getHeader(name.toString());
    }
    
    /**
     * Returns the value of a header.
     * 
     * @param name
     *            the header name.
     * @return the header value.
     */
    public String getHeader(final String name)
    {
        return (String) this.headers.get(name.toLowerCase());
    }
    
    /**
     * Removes a header
     * 
     * @param name
     *            name of the header to remove
     */
    public void removeHeader(final HeaderName name)
    {
        this.headers.remove(name.toString().toLowerCase());
    }
    
    /**
     * Removes a header
     * 
     * @param name
     *            name of the header to remove
     */
    public void removeHeader(final String name)
    {
        this.headers.remove(name.toLowerCase());
    }
    
    /**
     * Sets the data.
     * 
     * @param data
     *            the data
     */
    public void setData(final byte[] data)
    {
        this.data = data;
        if ((data != null) && (data.length > 0))
            this.setHeader(HeaderName.Content_Length, Integer.toString(data.length));
        else
            this.removeHeader(HeaderName.Content_Length);
    }
    
    /**
     * Returns the raw data contained in the message.
     * 
     * @return the contained data.
     */
    public byte[] getData()
    {
        return this.data;
    }
    
    /**
     * Sets the data from a UTF string.
     * 
     * @param data
     *            the data
     */
    public void setDataAsUtfString(String data)
    {
        if ((data == null) || (data.length() == 0))
            this.setData(null);
        else
            try
            {
                this.setData(data.getBytes("UTF-8"));
            }
            catch (final UnsupportedEncodingException e)
            {
            }
    }
    
    /**
     * Returns the contained data as a UTF string.
     * 
     * @return the contained data.
     */
    public String getDataAsUtfString()
    {
        try
        {
            return new String(this.getData(), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Sets the to field.
     * 
     * @param recipient
     *            the recipient URL
     */
    public void setTo(final WarpURI recipient)
    {
        this.setHeader(HeaderName.To, recipient.toString());
    }
    
    /**
     * Sets the to field.
     * 
     * @param recipient
     *            the recipient URL
     */
    public void setTo(final String recipient)
    {
        this.setTo(WarpURI.create(recipient));
    }
    
    /**
     * Sets the from field.
     * 
     * @param sender
     *            the sender URL
     */
    public void setFrom(final WarpURI sender)
    {
        this.setHeader(HeaderName.From, sender.toString());
    }
    
    /**
     * Sets the from field.
     * 
     * @param sender
     *            the sender's URL
     */
    public void setFrom(final String sender)
    {
        this.setFrom(WarpURI.create(sender));
    }
    
    /**
     * Sets the Warp method
     * 
     * @param method
     *            the method
     */
    public void setMethod(final String method)
    {
        this.setHeader(HeaderName.Method, method);
    }
    
    /**
     * Returns the sender of this message.
     * 
     * @return the sender's address
     */
    public WarpURI getFrom()
    {
        String header = this.getHeader(HeaderName.From);
        if (header == null)
            return null;
        return WarpURI.create(header);
    }
    
    /**
     * Returns the destination address of this message.
     * 
     * @return the destination address
     */
    public WarpURI getTo()
    {
        String header = this.getHeader(HeaderName.To);
        if (header == null)
            return null;
        return WarpURI.create(header);
    }
    
    /**
     * Returns the WARP method.
     * 
     * @return the WARP method
     */
    public String getMethod()
    {
        return this.getHeader(HeaderName.Method);
    }
    
    public int getStatusCode()
    {
        String header = this.getHeader(HeaderName.StatusCode);
        if (header != null)
            try
            {
                return Integer.valueOf(header);
            }
            catch (NumberFormatException e)
            {
            }
        return -1;
    }
    
    public String getReasonPhrase()
    {
        int sc = this.getStatusCode();
        if ((sc == -1) || (sc == 200) || (getData() == null))
            return null;
        
        int reasonLength = -1;
        String header = this.getHeader(HeaderName.WarpReasonLength);
        if (header != null)
            try
            {
                reasonLength = Integer.valueOf(header);
            }
            catch (Throwable t)
            {
                
            }
        try
        {
            if ((reasonLength != -1) && (this.getData().length >= reasonLength))
                return new String(this.getData(), 0, reasonLength, "UTF-8");
            return this.getDataAsUtfString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Decodes this message to a printable string.
     * 
     * @return the textual representation of the message.
     */
    public String toString()
    {
        final StringBuffer out = new StringBuffer("[--------\n");
        final Iterator it = this.getHeaderNames().iterator();
        while (it.hasNext())
        {
            final String key = (String) it.next();
            out.append(key);
            out.append(": ");
            out.append(this.headers.get(key));
            out.append("\r\n");
        }
        boolean binary = false;
        if (this.data != null)
        {
            for (int i = 0; i < this.data.length; i++)
                if (this.data[i] == 0)
                {
                    binary = true;
                    break;
                }
            if (!binary)
            {
                out.append("\r\n");
                try
                {
                    out.append(new String(this.data, "UTF-8"));
                }
                catch (final Exception e)
                {
                }
            }
        }
        out.append("\n]-------- ");
        out.append(Integer.toString(out.length() - 21));
        out.append(" bytes with ");
        if (this.data != null)
        {
            out.append(this.data.length);
            if (binary)
                out.append(" bytes of binary data in the body");
            else
                out.append(" bytes in the body");
        }
        else
            out.append("no data");
        return out.toString();
    }
    
    /**
     * Deep clones a message.
     * 
     * @param m
     *            The message object that should be cloned.
     * @return The cloned message object.
     */
    public static Message deepClone(Message m)
    {
        Message rv = new Message();
        rv.data = m.data;
        rv.headers = new HashMap(m.headers);
        return rv;
    }
}
