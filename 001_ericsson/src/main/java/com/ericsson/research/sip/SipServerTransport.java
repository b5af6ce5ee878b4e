/*
 * Routes server-side SIP traffic between IP connections and server transactions, keeping a static
 * table from each registered SipServerTransaction to its SipIPConnection. receiveRequest adds a
 * received parameter to the topmost Via when needed, finds the matching transaction (ACK and
 * CANCEL are matched to the INVITE), and hands the request to that transaction or to the core.
 * sendResponse chooses the connection from the response's topmost Via: maddr for UDP, the
 * registered connection for other transports, otherwise the received or sent-by host.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.header.ViaHop;

import java.util.Enumeration;
import java.util.Hashtable;

public class SipServerTransport
{
    /**
     * Keys are transactions and values their connections; registering the same transaction again
     * replaces its connection.
     */
    private static final Hashtable transactions = new Hashtable();

    /**
     * Scans every registered transaction and returns the first whose initial request's CSeq
     * matches both method and number, or null; Hashtable enumeration order is unspecified, so with
     * duplicates any match may win.
     */
    protected static SipServerTransaction findTransaction(String method, int cseq)
    {
        SipServerTransaction trans;
        SipRequest req;
        CSeqHeader h;
        Enumeration e = transactions.keys();
        while (e.hasMoreElements())
        {
            if ((h = (CSeqHeader) (req = (trans = (SipServerTransaction) e.nextElement()).getInitialRequest()).getHeader("CSeq")).getMethod().equals(method) && h.getNumber() == cseq)
                return trans;
        }
        return null;
    }

    protected static void registerTransaction(SipServerTransaction t, SipIPConnection conn)
    {
        SipServerTransport.transactions.put(t, conn);
    }

    protected static void unregisterTransaction(SipServerTransaction t)
    {
        SipServerTransport.transactions.remove(t);
    }

    protected static void sendResponse(SipCore core, SipServerTransaction transaction, SipResponse response) throws SipEngineException
    {
        SipIPConnection conn = null;
        ViaHeader vh;
        ViaHop via;
        String trans;
        String host;
        int port;
        via = (vh = (ViaHeader) response.getHeader("Via")).getHop(0);
        trans = via.getTransport();

        // A port of -1 means the Via gave none: TLS then uses DEFAULT_SIPS_PORT and every other
        // transport DEFAULT_SIP_PORT.
        if ((port = via.getSentBy().getPort()) == -1)
        {
            if (trans.equalsIgnoreCase("tls"))
            {
                port = SipConstants.DEFAULT_SIPS_PORT;
            }
            else
                port = SipConstants.DEFAULT_SIP_PORT;
        }

        // For UDP with maddr the response goes to that host and the hop gets ttl=1; without maddr
        // conn stays null and the fallback below applies.
        if (trans.equalsIgnoreCase("udp"))
        {
            host = via.getParameter("maddr");
            if (host != null)
            {
                conn = SipIPConnection.getConnection(core, host, port, trans);
                via.setParameter("ttl", "1");
            }
        }
        else
        {
            // For other transports the connection registered for the transaction is reused; it is
            // null when the transaction is null or unregistered.
            conn = (transaction = transaction) == null ? null : (SipIPConnection) transactions.get(transaction);
        }

        // The fallback also replaces a connection whose remote port is below 1, preferring the
        // Via's received parameter over its sent-by host.
        if (conn == null || conn.getRemotePort() < 1)
        {
            if ((host = via.getParameter("received")) == null)
                host = via.getSentBy().getHost();
            conn = SipIPConnection.getConnection(core, host, port, trans);
        }

        Logger.log("SipServerTransport is sending " + response.toShortString() + " to " + conn.getRemoteHost() + ":" + conn.getRemotePort() + "/" + conn.getTransport(), 64);

        conn.sendMessage(response);
    }

    protected static void receiveRequest(SipRequest request, SipIPConnection conn) throws SipEngineException
    {
        Logger.log("SipServerTransport received " + request.toShortString(), 64);
        // First of all, we need to fill in the received attribute of
        // the first Via header of the request
        ViaHop via;
        ViaHeader vias;
        if ((via = (vias = (ViaHeader) request.getHeader("Via")).getHop(0)) == null)
            throw new SipEngineException("Missing Via header");
        String received;
        received = conn.getRemoteHost();
        // received is set only when the sent-by host is an IP literal, differs from the
        // connection's remote host, and that remote host is itself an IP literal.
        if (via.getSentBy().isIPAddress() && !received.equals(via.getSentBy().getHost()))
        {
            // Only fill in as received if the sent-by host is
            // an IP address (that way we avoid domain names
            // etc) and if it is different from the received
            // host
            if ((new HostPort(received).isIPAddress()))
            {
                // Only fill in received attribute if it
                // holds an IP address (so the domain is
                // also filtered here)
                via.setParameter("received", received);
                Logger.log("SipServerTransport set received in Via to " + received, 65);
            }
        }

        SipTransaction trans;

        // ACK and CANCEL carry the INVITE's transaction identity, so they are looked up as INVITE.
        if ("ACK".equals(request.getMethod()) || "CANCEL".equals(request.getMethod()))
        {
            // ACK and CANCEL belong to the INVITE transaction
            trans = SipTransaction.findTransactionByMethod("INVITE", request, false);
        }
        else
            trans = SipTransaction.findTransaction(request, false);

        if (trans instanceof SipServerTransaction)
        {
            // A CANCEL whose INVITE transaction exists goes straight to the core with a null
            // transaction and the arriving connection.
            if (!"CANCEL".equals(request.getMethod()))
            {
                ((SipServerTransaction) trans).receiveRequest(request);
            }
            else
            {
                // An original INVITE was found, pass the CANCEL on
                // to the core
                if (request.getCore() != null)
                {
                    request.getCore().receive(request, null, conn);
                }
            }
        }
        else if ("CANCEL".equals(request.getMethod()))
        {
            // Create and send a 481
            SipResponse res = request.createResponse(481);
            conn.sendMessage(res);
        }
        else if (request.getCore() != null)
        {
            request.getCore().receive(request, null, conn);
        }
    }
}
