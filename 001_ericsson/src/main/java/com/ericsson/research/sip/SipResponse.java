/*
 * A SIP response: status code, reason phrase and the request it answers.
 */
package com.ericsson.research.sip;

import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.ContentLengthHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.header.MaxForwardsHeader;

/**
 * A response is built in one of two ways: the parser fills it through the setters, or the
 * constructor makes it as the answer to a request, and that request link gives createAck and
 * getCore their data.
 */
public class SipResponse extends SipMessage
{
    /**
     * Each entry is "|code phrase", and the bars at both ends let a lookup find a code's entry and
     * the end of its phrase.
     */
    private static final String REASONS = "|100 Trying|180 Ringing|181 Call Is Being Forwarded|182 Queued|183 Session Progress"
            + "|200 OK|202 Accepted|400 Bad Request|401 Unauthorized|403 Forbidden|404 Not Found|405 Method Not Allowed"
            + "|407 Proxy Authentication Required|408 Request Timeout|415 Unsupported Media Type|420 Bad Extension"
            + "|480 Temporarily Unavailable|481 Call/Transaction Does Not Exist|486 Busy Here|487 Request Terminated"
            + "|488 Not Acceptable Here|489 Bad Event|491 Request Pending|500 Server Internal Error|501 Not Implemented"
            + "|503 Service Unavailable|600 Busy Everywhere|603 Decline|";

    private int        statusCode;

    private String     reasonPhrase;

    private SipRequest request;

    private SipCore    core;

    private boolean    receivedOverTLS;

    /** An empty response, filled by the parser. */
    public SipResponse()
    {
    }

    /** A response to the request with the status code's usual reason phrase. */
    public SipResponse(SipRequest request, int statusCode)
    {
        this.request = request;
        this.statusCode = statusCode;
        // Searching for "|486 " matches only the whole code, and i + 5 then skips the bar, three
        // digits and the space, so 486 gives "Busy Here" up to the next bar; a code not in the
        // table gives "Unknown".
        int i = REASONS.indexOf("|" + statusCode + " ");
        this.reasonPhrase = i < 0 ? "Unknown" : REASONS.substring(i + 5, REASONS.indexOf('|', i + 1));
    }

    public int getStatusCode()
    {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getReasonPhrase()
    {
        return this.reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        this.reasonPhrase = reasonPhrase;
    }

    public SipRequest getRequest()
    {
        return this.request;
    }

    public void setRequest(SipRequest request)
    {
        this.request = request;
    }

    public boolean isReceivedOverTLS()
    {
        return this.receivedOverTLS;
    }

    public void setReceivedOverTLS(boolean receivedOverTLS)
    {
        this.receivedOverTLS = receivedOverTLS;
    }

    /** The core set on this response, else the one of its request. */
    public SipCore getCore()
    {
        // With no core of its own and no request, this returns null.
        return this.core != null || this.request == null ? this.core : this.request.getCore();
    }

    public void setCore(SipCore core)
    {
        this.core = core;
    }

    /** The ACK of this non-2xx final response, in the transaction of the request. */
    public SipRequest createAck()
    {
        // Needs the request to be set; the ACK goes to the request's URI and reuses its top Via,
        // so it carries the same branch.
        SipRequest ack = new SipRequest("ACK", this.request.getRequestURI().clone());
        ack.setHeader(this.request.getHeader("Via").clone());
        // Call-ID and To come from the response, so To carries any tag the response added, while
        // From stays the request's.
        ack.setHeader(this.getHeader("Call-ID").clone());
        ack.setHeader(this.request.getHeader("From").clone());
        ack.setHeader(this.getHeader("To").clone());
        // The CSeq keeps the request's number, and only the method changes to ACK.
        CSeqHeader cseq = (CSeqHeader) this.request.getHeader("CSeq").clone();
        cseq.setMethod("ACK");
        ack.setHeader(cseq);
        Header[] routes = this.request.getHeaders("Route");
        // Each Route header of the request is copied in order; a request without Route gives null
        // or an empty array, and none are added.
        for (int i = 0; routes != null && i < routes.length; i++)
        {
            ack.addHeader(routes[i].clone(), false);
        }
        // A fresh Max-Forwards of 70 and a zero Content-Length, since the ACK has no body.
        ack.setHeader(new MaxForwardsHeader(70));
        ack.setHeader(new ContentLengthHeader(0));
        ack.setCore(this.getCore());
        return ack;
    }

    private void statusLine(StringBuffer sb)
    {
        sb.append(this.getProtocolName()).append("/").append(this.getProtocolVersion()).append(" ");
        // Writes e.g. "SIP/2.0 200 OK" and then CRLF, using the protocol name and version the
        // message holds.
        sb.append(this.statusCode).append(" ").append(this.reasonPhrase).append("\r\n");
    }

    public void toStringBuffer(StringBuffer sb)
    {
        // The status line comes first, and the parent then writes the rest of the message after
        // it.
        this.statusLine(sb);
        super.toStringBuffer(sb);
    }

    public void headersToStringBuffer(StringBuffer sb)
    {
        this.statusLine(sb);
        super.headersToStringBuffer(sb);
    }

    public String toShortString()
    {
        // A one-line summary such as "Response [404 Not Found]".
        return "Response [" + this.statusCode + " " + this.reasonPhrase + "]";
    }
}
