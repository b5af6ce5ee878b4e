/*
 * Models a SIP request as a SipMessage header table plus a method, a Request-URI and an owning
 * SipCore, and builds follow-up messages from it. createResponse copies From, Call-ID, CSeq, every
 * Via and To into a new SipResponse, then adds a To tag, a Contact for a 200 to INVITE,
 * Record-Route on final responses and a zero Content-Length. createCancel builds a CANCEL from an
 * INVITE's identifying headers and routes. Both serializers write the request line "METHOD uri
 * PROTOCOL/VERSION" before the superclass writes the headers.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Configuration;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.Contact;
import com.ericsson.research.sip.header.ContactHeader;
import com.ericsson.research.sip.header.ContentLengthHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.header.MaxForwardsHeader;
import com.ericsson.research.sip.header.RouteHeader;
import com.ericsson.research.sip.header.ToHeader;
import com.ericsson.research.sip.util.Utils;

import java.util.Enumeration;

/**
 * This class holds methods related to the SIP request.
 * 
 * New SIP request may be created and sent through the SipEngine.
 */
public class SipRequest extends SipMessage
{
    /**
     * SipMessage.send forwards through this core; while it is null, send does nothing.
     */
    private SipCore core;
    private String  method;
    private URI     requestURI;
    /**
     * isInitial reports this flag; within this class only cloneTo assigns it, copying the source's
     * value.
     */
    private boolean initial = true;

    /**
     * Creates a SIP Request with an empty {@link URI}.
     */
    public SipRequest()
    {
        // The method stays null until setMethod is called.
        this( new URI());
    }

    /**
     * Creates a SIP Request with the given {@link URI}.
     */
    public SipRequest(URI uri)
    {
        super();
        this.setRequestURI(uri);
    }

    /**
     * Lets subclasses fix the method and the URI in one call.
     */
    protected SipRequest(String method, URI uri)
    {
        super();
        this.setMethod(method);
        this.setRequestURI(uri);
    }

    /**
     * cloneTo copies the header table entries by reference, so a repeated header's Vector is the
     * same object in both requests, and addHeader on one changes the other.
     */
    public SipRequest clone()
    {
        SipRequest out = new SipRequest();
        this.cloneTo(out);
        return out;
    }

    private void cloneTo(SipRequest out)
    {
        out.setProtocolName(this.getProtocolName());
        out.setProtocolVersion(this.getProtocolVersion());
        // The body is copied into a new array, so edits to one request's body bytes do not reach
        // the other.
        if (this.getBody() != null)
        {
            byte[] b = new byte[this.getBody().length];
            System.arraycopy(this.getBody(), 0, b, 0, this.getBody().length);
            out.setBody(b);
        }
        out.setDialog(this.getDialog());
        Enumeration e = this.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            out.put(key, this.get(key));
        }
        out.core = this.core;
        out.method = this.method;
        // The Request-URI is cloned, which requires it to be non-null.
        out.requestURI = this.requestURI.clone();
        out.initial = this.initial;
    }

    /**
     * Creates a response to this request.
     */
    public SipResponse createResponse(int statusCode)
    {
        SipResponse out = new SipResponse(this, statusCode);

        // From, Call-ID, CSeq, Via and To must exist on this request or the clone calls fail;
        // SipMessage.setHeader generates a tag for a From that has none.
        out.setHeader(this.getHeader("From").clone());
        out.setHeader(this.getHeader("Call-ID").clone());
        out.setHeader(this.getHeader("CSeq").clone());
        // Appending with head=false keeps the Vias in the request's order, so the topmost Via
        // stays first.
        Header[] vias = this.getHeaders("Via");
        for (int i = 0; i < vias.length; i++)
        {
            out.addHeader(vias[ i].clone(), false);
        }

        // Set To: header and add tag unless already used (no tag on 100 Trying)
        ToHeader to;
        to = (ToHeader) this.getHeader("To").clone();
        // Example: a 180 to a request whose To has no tag gets a fresh tag; a 100 gets none; an
        // existing tag is kept for every code.
        if (to.getParameter("tag") == null && statusCode != 100)
        {
            to.setParameter("tag", Utils.generateTag());
        }
        out.setHeader(to);

        // If 200 response to an INVITE, add contact header for
        // later interaction
        if (statusCode == 200 && "INVITE".equals(this.getMethod()))
        {
            // The Contact is the local IP with the configured SRV_PORT (-1 when unset), using the
            // request URI's scheme and transport.
            int port = Configuration.getProperty("SRV_PORT", -1);
            URI uri = new URI(this.getRequestURI().getScheme(), new HostPort(SipIPConnection.getLocalIPAddress(), port));
            uri.setParameter("transport", this.getRequestURI().getSchemedTransport());
            out.setHeader(new ContactHeader(uri));
        }

        // Add record-route header to final responses
        Header h;
        // Covers every code from 200 up; getHeader returns only the first Record-Route, which is
        // copied as a single header.
        if (statusCode >= 200 && (h = this.getHeader("Record-Route")) != null)
        {
            out.setHeader(h.clone());
        }

        // The response starts with no body, so a caller who adds one must replace this
        // Content-Length.
        out.setHeader(new ContentLengthHeader(0));

        return out;
    }

    /**
     * Only an INVITE may be cancelled; any other method raises IllegalStateException.
     */
    public SipRequest createCancel()
    {
        if (!"INVITE".equals(this.getMethod()))
        {
            throw new IllegalStateException("CANCEL request SHOULD NOT be sent to cancel a request " + "other than INVITE");
        }

        SipRequest out = new SipRequest(this.getRequestURI().clone());
        out.setMethod("CANCEL");
        out.setHeader(this.getHeader("Call-ID").clone());
        out.setHeader(this.getHeader("From").clone());
        out.setHeader(this.getHeader("To").clone());
        // The sequence number is kept and only the method changes, so "1 INVITE" becomes "1
        // CANCEL".
        CSeqHeader cseq = (CSeqHeader) this.getHeader("CSeq").clone();
        cseq.setMethod("CANCEL");
        out.setHeader(cseq);
        // getHeader returns only the topmost Via, so the CANCEL carries that one hop.
        out.setHeader(this.getHeader("Via").clone());
        // getHeaders returns null when there is no Route header, hence the check; the routes keep
        // their order.
        Header[] routes = this.getHeaders("Route");
        if (routes != null)
        {
            for (int i = 0; i < routes.length; i++)
            {
                out.addHeader(routes[ i].clone(), false);
            }
        }
        out.setHeader(new MaxForwardsHeader(70));
        // Copying the core lets send() on the CANCEL reach the same SipCore.
        out.setCore(this.getCore());

        return out;
    }

    /**
     * Inserting at the head makes the pushed route the first Route header, ahead of any existing
     * ones.
     */
    public void pushRoute(URI route)
    {
        Contact left = new Contact(route);
        left.getAddress().setSeparators(true);
        this.addHeader(new RouteHeader(left), true);
    }

    /**
     * The superclass then appends the headers, the blank line and the body, first moving any
     * openOutputStream data into the body.
     */
    public void toStringBuffer(StringBuffer sb)
    {
        sb.append(this.method);
        sb.append(" ");
        this.requestURI.toStringBuffer(sb);
        sb.append(" ");
        sb.append(this.getProtocolName());
        sb.append("/");
        sb.append(this.getProtocolVersion());
        sb.append("\r\n");
        super.toStringBuffer(sb);
    }

    /**
     * SipMessage.format calls this method, so this override puts the request line at the start of
     * format's bytes.
     */
    public void headersToStringBuffer(StringBuffer sb)
    {
        sb.append(this.method);
        sb.append(" ");
        this.requestURI.toStringBuffer(sb);
        sb.append(" ");
        sb.append(this.getProtocolName());
        sb.append("/");
        sb.append(this.getProtocolVersion());
        sb.append("\r\n");
        super.headersToStringBuffer(sb);
    }

    public SipCore getCore()
    {
        return this.core;
    }

    public void setCore(SipCore core)
    {
        this.core = core;
    }

    public String getMethod()
    {
        return this.method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public URI getRequestURI()
    {
        return this.requestURI;
    }

    public void setRequestURI(URI requestURI)
    {
        this.requestURI = requestURI;
    }

    public boolean isInitial()
    {
        return this.initial;
    }

    public String toShortString()
    {
        return "Request [" + this.method + " " + this.requestURI + "]";
    }
}
