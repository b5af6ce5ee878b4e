/*
 * Moves SIP requests and responses between client transactions and IP connections. sendRequest
 * rewrites the topmost Via hop with the local address, the connection's local port and the
 * transport, then hands the request to the connection. receiveResponse checks that the topmost Via
 * names this host and gives the response to its client transaction or, if there is none, directly
 * to the core. With FAKE_NAT set to YES, the last octet of the Via host is shifted by +100 on send
 * and by +155 on receive, and the two shifts cancel modulo 255.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Configuration;
import com.ericsson.research.Logger;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.header.ViaHop;

public class SipClientTransport
{
    protected static void sendRequest(SipCore sipEngine, SipRequest request, String ipAddress, int port, String transport) throws SipEngineException
    {
        Logger.log("SipClientTransport is sending " + request.toShortString() + " to " + ipAddress + ":" + port + "/" + transport, 64);
        SipIPConnection connection = SipIPConnection.getConnection(sipEngine, ipAddress, port, transport);

        ViaHop viaHop;
        if ((viaHop = ((ViaHeader)request.getHeader(SipConstants.SIP_HEADER_VIA)).getHop(0)) != null) {
            // The Via port becomes the connection's local port, not the destination port passed
            // in.
            port = connection.getLocalPort();
            if ("YES".equals(Configuration.getProperty("FAKE_NAT"))) {
                String address = SipIPConnection.getLocalIPAddress();
                String tmpPart = address.substring(0,address.lastIndexOf('.')+1);
                // Example: a last octet of 20 becomes (20 + 100) % 255 = 120, and receiveResponse
                // maps 120 back to (120 + 155) % 255 = 20.
                int sub = (Integer.parseInt(address.substring(address.lastIndexOf('.')+1)) + 100) % 255;
                String finalPart = tmpPart + sub;
                
                viaHop.setSentBy(new HostPort(finalPart, port));
            }
            else
                viaHop.setSentBy(new HostPort(SipIPConnection.getLocalIPAddress(),port));
            viaHop.setTransport(transport);
        } else
            throw new SipEngineException("Missing Via header");

        connection.sendMessage(request);
    }

    /**
     * A failure to get the connection is swallowed, so a release never throws.
     */
    protected static void releaseReservation(SipCore core, String ipaddr, int port, String transport)
    {
        try {
            SipIPConnection.getConnection(core, ipaddr, port, transport).decreaseReservationCount();
        } catch (SipEngineException e) {
        }
    }
    
    protected static void receiveResponse(SipResponse response) throws SipEngineException
    {
        Logger.log("SipClientTransport received " + response.toShortString(), 64);

        ViaHop viaHop = ((ViaHeader)response.getHeader(SipConstants.SIP_HEADER_VIA)).getHop(0);
        
        if ("YES".equals(Configuration.getProperty("FAKE_NAT"))) 
        {
            String tmpPart,address = viaHop.getSentBy().getHost();
            tmpPart = address.substring(0,address.lastIndexOf('.')+1);
            int sub = (Integer.parseInt(address.substring(address.lastIndexOf('.')+1)) + 155) % 255;
            String finalPart = tmpPart + sub;
            
            viaHop.setSentBy(new HostPort(finalPart, viaHop.getSentBy().getPort()));
        }

        // drop the response if the topmost Via host is not this host
        if (!viaHop.getSentBy().getHost().equals(SipIPConnection.getLocalIPAddress()))
            return;

        SipTransaction transaction;
        // A response with no matching client transaction still reaches the core, with a null
        // transaction.
        if ((transaction = SipTransaction.getTransaction(response, true)) instanceof SipClientTransaction) {
            ((SipClientTransaction)transaction).handleResponse(response);
        } else {
        	if (response.getCore() != null)
        		response.getCore().receive(response, null, null);
        }
    }
}
