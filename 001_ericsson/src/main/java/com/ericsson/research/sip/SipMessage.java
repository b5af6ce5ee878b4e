package com.ericsson.research.sip;

import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.header.FromHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;
import com.ericsson.research.sip.util.Printable;
import com.ericsson.research.sip.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a SIP Message (either a request or a response).
 * 
 * 
 * Each message contain an enumeration of headers, headers may be access or
 * modified through {@link setHeader}, {@link getHeader}, {@link getHeaders} and
 * {@link removeHeader} methods but these methods should seldom be called as a
 * more specialised <code>Header</code> subclass exists for most of the headers
 * and should be used instead.
 * 
 * 
 * A message may have a message body, the input and output streams of the body
 * can simply be accessed by calling {@link openOutputStream} and
 * {@link openInputStream}. It may in some cases be necessary to insert the
 * correct MimetypeHeader and ContentLengthHeader.
 * 
 * @see Header
 */
public abstract class SipMessage extends Hashtable implements Printable
{
    private String                 protocolName      = "SIP";
    private String                 protocolVersion   = "2.0";

    private byte[]                 body;
    private ByteArrayOutputStream  outputBuffer;
    private ByteArrayInputStream   inputBuffer;

    private SipEngineDialog        dialog;

    public void send() throws SipEngineException
    {
        if (getCore() != null)
        {
            getCore().send(this);
        }
    }

    public SipEngineDialog getDialog()
    {
        return this.dialog;
    }

    public void setDialog(SipEngineDialog dialog)
    {
        this.dialog = dialog;
    }

    public abstract SipCore getCore();

    /**
     * Adds a header without replacing existing ones under the same name. head=true puts it first,
     * which pushRoute relies on so the newest Route comes first. A lone Header is promoted to a
     * Vector with two elements.
     */
    public void addHeader(Header h, boolean head)
    {
        Object o;
        if ((o = this.get(h.getName().toLowerCase())) == null)
            this.setHeader(h);
        else
        {
            Vector v = null;
            if (o instanceof Header)
            {
                v = new Vector(2, 1);
                v.addElement(o);
            }
            else if (o instanceof Vector)
            {
                v = (Vector) o;
            }
            // If the stored value is neither a Header nor a Vector, the new header is silently
            // dropped.
            if (v != null)
            {
                if (head)
                {
                    v.insertElementAt(h, 0);
                }
                else
                    v.addElement(h);
                this.put(h.getName().toLowerCase(), v);
            }
        }
    }

    /**
     * Replaces every header of this name with h. A From header without a tag is re-parsed and
     * stored as a new FromHeader carrying a generated tag, so its other parameters are not copied.
     * If parsing fails, nothing is stored and the old From stays.
     */
    public void setHeader(Header h)
    {
        if (h.getName().equalsIgnoreCase("From") && h.getParameter("tag") == null)
        {
            try
            {
                Address from = SipParser.getParser(h.getValue()).SipAddress();
                FromHeader fh = new FromHeader(from);
                fh.setParameter("tag", Utils.generateTag());
                this.put(fh.getName().toLowerCase(), fh);
            }
            catch (ParseException pe)
            {
                pe.printStackTrace();
            }
            return;
        }
        this.put(h.getName().toLowerCase(), h);
    }

    /**
     * Lookup is case-insensitive. For a repeated header only the first one is returned, and null
     * if the name is absent.
     */
    public Header getHeader(String h)
    {
        Header hdr = null;
        Object o;
        if ((o = this.get(h.toLowerCase())) != null)
        {
            if (!(o instanceof Header))
            {
                if ((o instanceof Vector))
                {
                    return (Header) ((Vector) o).firstElement();
                }
                else
                    return null;
            }
            hdr = (Header) o;
        }
        return hdr;
    }

    public String getMethod()
    {
        return null;
    }

    /**
     * Returns null, not an empty array, when the name is absent. Callers iterating the result must
     * check for null.
     */
    public Header[] getHeaders(String h)
    {
        Object o;
        if ((o = this.get(h.toLowerCase())) instanceof Header)
        {
            return new Header[] { (Header) o };
        }
        else if ((o instanceof Vector))
        {
            Header[] out = new Header[((Vector) o).size()];
            ((Vector) o).copyInto(out);
            return out;
        }
        else
            return null;
    }

    /**
     * Returns one raw value per header, without splitting on commas. It returns null when the
     * header is absent.
     */
    public String[] getHeaderValues(String h)
    {
        Object o;
        if ((o = this.get(h.toLowerCase())) instanceof Header)
        {
            return new String[] { ((Header) o).getValue() };
        }
        else if ((o instanceof Vector))
        {
            String[] out = new String[((Vector) o).size()];
            for (int i = 0; i < ((Vector) o).size(); i++)
            {
                out[ i] = ((Header) ((Vector) o).elementAt(i)).getValue();
            }
            return out;
        }
        else
            return null;
    }

    /**
     * Appends each comma-separated piece of h to v, keeping whitespace and empty pieces. "a,,b"
     * gives "a", "", "b". Empty input adds nothing, and the return value is always 0.
     */
    private static int splitValues(Vector v, String h)
    {
        int pos = 0;
        int i = 0;

        if (h.length() == 0)
            return 0;

        pos = h.indexOf(',');

        while (pos >= 0)
        {
            v.addElement(new String(h.substring(i, pos)));
            i = pos + 1;
            pos = h.indexOf(',', i);
        }
        v.addElement(new String(h.substring(i)));

        return 0;
    }

    /**
     * Unlike getHeaderValues, this splits each header value on commas and returns an empty array,
     * never null, when the header is absent.
     */
    public String[] getJsr180HeaderValues(String h)
    {
        Vector temp = new Vector();
        Object o;

        if ((o = this.get(h.toLowerCase())) instanceof Header)
        {
            splitValues(temp, ((Header) o).getValue());
        }
        if ((o instanceof Vector))
        {
            for (int i = 0; i < ((Vector) o).size(); i++)
            {
                splitValues(temp, ((Header) ((Vector) o).elementAt(i)).getValue());
            }
        }

        String[] ss = new String[temp.size()];

        for (int i = 0; i < temp.size(); i++)
        {
            ss[ i] = (String) temp.elementAt(i);
        }

        return ss;
    }

    /**
     * For a single header the name is removed. For a repeated header only the first element is
     * removed, and the key is removed once its Vector is emptied.
     */
    public void removeHeader(String h)
    {
        Object o;
        if ((o = this.get(h.toLowerCase())) instanceof Header)
        {
            this.remove(h.toLowerCase());
        }
        if ((o instanceof Vector))
        {
            ((Vector) o).removeElementAt(0);
            if (((Vector) o).isEmpty())
                this.remove(h.toLowerCase());
        }
    }

    /**
     * Returns the same buffer on repeated calls until formatting moves its contents into body and
     * discards it. Writes after that go to a new buffer that replaces body at the next format.
     */
    public OutputStream openOutputStream()
    {
        if (this.outputBuffer != null)
            return this.outputBuffer;

        this.outputBuffer = new ByteArrayOutputStream();
        return this.outputBuffer;
    }

    /**
     * Reads the body as it is on the first call. Later setBody calls do not affect the returned
     * stream, and a null body makes the stream constructor throw.
     */
    public InputStream openInputStream()
    {
        if (this.inputBuffer != null)
            return this.inputBuffer;

        this.inputBuffer = new ByteArrayInputStream(this.body);
        return this.inputBuffer;
    }

    public void toStringBuffer(StringBuffer sb)
    {
        // Header order follows Hashtable key order, not insertion order. Only multi-valued headers
        // keep their relative order.
        Enumeration e = this.keys();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            Header[] headers = this.getHeaders(name);
            for (int i = 0; i < headers.length; i++)
            {
                sb.append(headers[ i]);
            }
        }

        // An empty line separates the headers from the body.
        sb.append("\r\n");

        // Pending stream output replaces any body set through setBody.
        if (this.outputBuffer != null)
        {
            this.body = this.outputBuffer.toByteArray();
            try
            {
                this.outputBuffer.close();
            }
            catch (IOException ignored)
            {}
            this.outputBuffer = null;
        }
        if (this.body != null)
        {
            // Decodes the body with the platform default charset. Binary bodies may not survive
            // this conversion, but format() copies the raw bytes.
            sb.append(new String(this.body));
        }
    }

    public void headersToStringBuffer(StringBuffer sb)
    {
        Enumeration e = this.keys();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            Header[] headers = this.getHeaders(name);
            for (int i = 0; i < headers.length; i++)
            {
                sb.append(headers[ i]);
            }
        }

        sb.append("\r\n");
    }

    /**
     * Convert the message to a byte array representing the SIP message.
     */
    public byte[] format()
    {
        StringBuffer sb = new StringBuffer();

        this.headersToStringBuffer(sb);

        int length = 0;
        // Headers are encoded with the platform default charset. The body bytes are appended
        // unchanged after them.
        byte[] bytes = sb.toString().getBytes();
        length += bytes.length;

        if (this.outputBuffer != null)
        {
            this.body = this.outputBuffer.toByteArray();
            try
            {
                this.outputBuffer.close();
            }
            catch (IOException ignored)
            {}
            this.outputBuffer = null;
        }
        if (this.body != null)
        {
            length += this.body.length;
        }

        byte[] bs = new byte[length];
        System.arraycopy(bytes, 0, bs, 0, bytes.length);

        if (this.body != null)
        {
            System.arraycopy(this.body, 0, bs, bytes.length, this.body.length);
        }

        return bs;
    }

    /** Renders a short description of the message. */
    public abstract String toShortString();

    /** Returns the used protocol name, normally "SIP". */
    public String getProtocolName()
    {
        return this.protocolName;
    }

    /**
     * Sets the protocol name of this message.
     */
    public void setProtocolName(String protocolName)
    {
        this.protocolName = protocolName;
    }

    /**
     * Returns the protocol version of this message, normally "2.0".
     */
    public String getProtocolVersion()
    {
        return this.protocolVersion;
    }

    /**
     * Sets the protocol version of this message.
     */
    public void setProtocolVersion(String protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    /** Returns the binary body of this message. */
    public byte[] getBody()
    {
        return this.body;
    }

    /**
     * Sets the binary body of this message. You may also want to add
     * {@link MimeTypeHeader} and {@link ContentLengthHeader} headers.
     */
    public void setBody(byte[] body)
    {
        this.body = body;
    }
}
