/*
 * Turns outgoing SIP requests and responses into transport work and runs incoming messages through
 * dialog bookkeeping before handing them to the subclass through doMessage. send picks the next
 * hop from the first Route, the Request-URI or a p2p lookup, adds outbound instance data to the
 * Contact, creates or advances dialogs, and then starts a client transaction or passes a response
 * to its server transaction. receive gives new requests a server transaction, matches the dialog
 * by the To tag, checks in-dialog ordering, answers unacceptable requests itself with 481, 491 or
 * 500, and only then calls doMessage. createRequest builds a default request from the configured
 * AOR, and createAuthenticatedRequest rebuilds a challenged request with digest credentials.
 * Per-instance state is the exception handler, the UAS and the route-to-reg-id table used by
 * outbound.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Configuration;
import com.ericsson.research.Logger;
import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.header.AuthorizationHeader;
import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.CallIDHeader;
import com.ericsson.research.sip.header.ContactHeader;
import com.ericsson.research.sip.header.ContentLengthHeader;
import com.ericsson.research.sip.header.ContentTypeHeader;
import com.ericsson.research.sip.header.FromHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.header.MaxForwardsHeader;
import com.ericsson.research.sip.header.ProxyAuthorizationHeader;
import com.ericsson.research.sip.header.RAckHeader;
import com.ericsson.research.sip.header.RequireHeader;
import com.ericsson.research.sip.header.RetryAfterHeader;
import com.ericsson.research.sip.header.RouteHeader;
import com.ericsson.research.sip.header.SubscriptionStateHeader;
import com.ericsson.research.sip.header.ToHeader;
import com.ericsson.research.sip.header.WWWAuthenticateHeader;
import com.ericsson.research.sip.jsr180.SipRefreshHelperImpl;
import com.ericsson.research.sip.p2p.P2PEngine;
import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;
import com.ericsson.research.sip.util.Utils;

import java.util.Hashtable;
import java.util.Random;

/**
 * {@link SipCore} contains the basic functionality of handling the sending and receiving
 * of low level (SIP) code based on a specific set of rules for the creation of requests,
 * though the rules may vary.
 */
public abstract class SipCore
{
    /**
     * Optional; while it is null, processException drops every exception it is given.
     */
    private SipEngineExceptionHandler exceptionHandler;

    private SipUAS                    uas;

    /**
     * stores {route-uri -> id}
     */
    private Hashtable                 routeIds   = new Hashtable();

    /**
     * Next reg-id to hand out for an unseen first Route, so ids run 1, 2, 3 in the order routes
     * are first met on this instance.
     */
    private int                       nextRouteId = 1;

    /**
     * This device's +sip.instance for outbound: its node is drawn at random once per run, so
     * that devices registering the same user are told apart.
     */
    private static final String       instanceId = "\"<urn:uuid:00000000-0000-0000-0000-"
            + Long.toHexString((Utils.getRandom().nextLong() & 0xFFFFFFFFFFFFL) | 0x1010000000000L).substring(1).toUpperCase() + ">\"";

    public void setUAS(SipUAS uas)
    {
        this.uas = uas;
    }

    public SipUAS getUAS()
    {
        return this.uas;
    }

    public void setExceptionHandler(SipEngineExceptionHandler handler)
    {
        this.exceptionHandler = handler;
    }

    /**
     * Forwards to the handler when one is set, otherwise does nothing, so callers must not rely on
     * the exception being seen.
     */
    public void processException(SipEngineException ex)
    {
        if (exceptionHandler != null)
        {
            exceptionHandler.handleException(ex);
        }
    }

    public SipEngineExceptionHandler getExceptionHandler()
    {
        return this.exceptionHandler;
    }

    /**
     * Sends the specified SIP message. Requests (other than ACK) get a new
     * client transaction; responses are sent through their existing server
     * transaction.
     * 
     * @param sipMsg
     *            The SIP message (request or response) to send.
     * @throws SipEngineException
     *             in case sending of the message failed
     */
    protected final void send(SipMessage sipMsg) throws SipEngineException
    {
    	// Works on the message as given: the Contact, the dialogs and the request's core binding
    	// are all changed in place before anything reaches the transport.
    	Logger.log(this + " send " + sipMsg.toShortString(), 16);

    	SipCore sipCore = this;
    	SipMessage sipMessage = sipMsg;
    	Logger.log(sipCore + " is sending " + sipMessage.toShortString(), 16);
    	URI realTarget = null;
    	 
    	// Only the first Route entry decides the next hop; later entries are left for the
    	// transport and the proxies.
    	RouteHeader routeHeader = (RouteHeader) sipMessage.getHeader("Route");
        if (routeHeader != null && routeHeader.getNumberOfRoutes() > 0)
        {
        	URI uri = routeHeader.getRoute(0).getAddress().getURI();
        	String transportParam = uri.getParameter("transport");
        	String maddrParam = uri.getParameter("maddr");

        	// With maddr, the hop becomes a bare sip URI on the maddr value, and the Route's
        	// transport, or the RRDefaultTrans property when it has none, is copied onto it.
        	if (maddrParam != null) 
        	{
        		Logger.log("maddr with value " + maddrParam + " was found", 16);
                 realTarget = new URI("sip:" + maddrParam);
             	
                 if (transportParam == null)
                 {
                     Logger.log("No transport was defined in the Route header", 16);
                     transportParam = Configuration.getProperty("RRDefaultTrans");
                 }
                 
                 if (transportParam != null) 
                 {
                     realTarget.setParameter("transport", transportParam);
                 }
        	}
        	else
        	{
                Logger.log("No maddr was found", 16);

                // Without maddr the Route URI itself is the target, and a default transport is set
                // only when the Route names none.
                realTarget = uri;
                
                if (transportParam == null)
                {
                    Logger.log("No transport was defined in the Route header", 16);
                    transportParam = Configuration.getProperty("RRDefaultTrans");
                    
                    if (transportParam != null) 
                    {
                        realTarget.setParameter("transport", transportParam);
                    }
                }
        	}
        }
        
        /* If there is a Require: outbound then we construct an sip.instance and reg-id that we can also use in the Contact. */
        RequireHeader require = (RequireHeader) sipMsg.getHeader("Require");
        // Outbound registration: the Contact gets this device's instance id and a reg-id tied to
        // the first Route, so each distinct outgoing route keeps a stable flow number.
        if (require != null && require.hasValue("outbound"))
        {      
        	// A message that requires outbound must carry a Contact header, since it is
        	// dereferenced below without a null check.
        	ContactHeader contact = (ContactHeader) sipMsg.getHeader("Contact");
        	RouteHeader routeHdr = (RouteHeader) sipMsg.getHeader("Route");
        	int regId = 0;
        	// Example: a first Route seen first gets 1, another gets 2, and the first one again
        	// gets 1. Without any Route the reg-id is always 1. The table entry is made even if
        	// the Contact already has its parameters.
        	if (routeHdr != null)
        	{
    			String keyRoute = routeHdr.getRoute(0).toString();
    			Integer regValue = (Integer) routeIds.get(keyRoute);
    			if (regValue != null)
    			{
    				regId = regValue.intValue();
    			}
    			else
    			{
    				routeIds.put(keyRoute, new Integer(nextRouteId));
    				regId = nextRouteId;
    				nextRouteId++;
    			}        		
        	}
        	else
        	{
        		regId = 1;
        	}
        	// An existing +sip.instance is kept, and so is its reg-id; both are set only together.
        	if (contact.getParameter("+sip.instance") == null)
        	{
        		if (contact.getParameter("+sip.instance") == null)
            	{
	                 contact.setParameter("+sip.instance", instanceId);
	           		 contact.setParameter("reg-id", String.valueOf(regId));
            	}
        	}       	
        }
                
    	if (sipMsg instanceof SipRequest) 
    	{
            SipRequest sipRequest = (SipRequest) sipMsg;
            // Binds the request to this core before any dialog or transaction is built from it.
            sipRequest.setCore(this);
            URI requestUri = sipRequest.getRequestURI(); 

            // A p2p parameter on the Request-URI outranks the Route-derived hop; otherwise the
            // Route hop, if any, outranks the Request-URI.
            if (requestUri.getParameter("p2p") != null)
            {
            	realTarget = P2PEngine.getInstance().resolveURI(requestUri);
            }
            else if (realTarget == null)
            {
                realTarget = requestUri;
            }

            String transport = null;

            // A tls schemed transport on the Request-URI forces tls; otherwise the target's
            // transport parameter is used, falling back to udp.
            if ("tls".equals(requestUri.getSchemedTransport()))
            { 		   
            	transport = "tls";        	
    		}
    		else 
    		{
            	transport = realTarget.getParameter("transport", "udp");
    		}
            
            
            // An UPDATE is refused with an exception while the dialog holds a pending offer, that
            // is any offer CSeq other than -1.
            if ("UPDATE".equals(sipRequest.getMethod()))
            {
            	SipEngineDialog dialog = sipRequest.getDialog();
            	if (dialog != null && dialog.getOfferCseq() != -1)
            	{
            		throw new SipEngineException("WRONG STATE");
            	}
            }
            else if ("INVITE".equals(sipRequest.getMethod()) || "REFER".equals(sipRequest.getMethod()) && sipRequest.getDialog() == null)
            {
            	// An INVITE, or a REFER outside a dialog, creates its dialog before it is sent so
            	// that responses can be matched to it.
            	new SipEngineDialog(sipRequest);
            }
            else if ("SUBSCRIBE".equals(sipRequest.getMethod()))
            {
                // An initial SUBSCRIBE creates its dialog and is registered as a subscription,
                // which is where isNotifyAcceptable later finds the dialog for an incoming NOTIFY.
                SipEngineDialog dialog = sipRequest.getDialog();
                if (dialog == null)
                {
                	Logger.log(this + "send " + "Initial Subscribe()", 16);
                	dialog = new SipEngineDialog(sipRequest);
                	SipEngineSubscription.addSubscription(sipRequest, dialog);
                }
                else
                {
                	Logger.log(this + " Send subsequent Subscribe()", 16);
                }
            }
            
            // An ACK goes straight to the transport with no transaction and so gets no
            // retransmission handling here. Every other request gets a new client transaction on
            // the same host, port and transport, and the reference to it is not kept.
            if ("ACK".equals(sipRequest.getMethod())) 
            {
                SipClientTransport.sendRequest(this, sipRequest, realTarget.getHostPort().getHost(), realTarget.getSchemedPort(), transport);
            }
            else 
            {
                new SipClientTransaction(sipRequest, realTarget.getHostPort().getHost(), realTarget.getSchemedPort(), transport);
            }
            
            Header contentTypeHeader = sipRequest.getHeader("Content-Type");

            // The INVITE's SDP offer is recorded only after the send was started. The true flag
            // marks the offer as this side's, which receive reads through offerSent when an UPDATE
            // arrives. getDialog must return a dialog here.
            if ("INVITE".equals(sipRequest.getMethod()) && contentTypeHeader != null)
            {
            	if ("application/sdp".equals(contentTypeHeader.getValue()))
            	{
            		CSeqHeader cseq = (CSeqHeader) sipRequest.getHeader("CSeq");
            		int cseqNb = cseq.getNumber();
            		SipEngineDialog dialog = sipRequest.getDialog();
            		dialog.setOfferCseq(cseqNb, true);
            	}
            }             
        } 
    	else if (sipMsg instanceof SipResponse) 
    	{
    		SipResponse response = (SipResponse) sipMsg;    		
    		// A response may only be sent through a matching server transaction; any other result,
    		// null included, ends in the exception below.
    		SipTransaction transaction = SipTransaction.findTransaction(response, false);

    		if (transaction instanceof SipServerTransaction) 
    		{ 
                // The dialog is looked up before the cases below, which decide whether to create
                // it, advance it or end it.
                SipEngineDialog dialog = SipEngineDialog.matchSipDialog(response, false);
                // Provisional responses above 100 and 2xx responses to an INVITE create the
                // dialog, as a 2xx to a REFER outside a dialog does; only 2xx moves it to state 2
                // and loads the remote data.
                if (("INVITE".equals(response.getRequest().getMethod()) && response.getStatusCode() > 100
                		|| "REFER".equals(response.getRequest().getMethod()) && dialog == null && response.getStatusCode() >= 200)
        				&& response.getStatusCode() <= 299)
                {
                	// Example: a 100 to an INVITE does nothing here, a 180 creates the dialog
                	// without changing its state, and a later 200 sets state 2 and loads the
                	// remote data.
                	if (dialog == null)
                	{
                		dialog = new SipEngineDialog(response, false);
                		response.setDialog(dialog);
                	}
                	
                	if (response.getStatusCode() >= 200 && response.getStatusCode() <= 299)
                	{                		
                		dialog.setState((byte) 2);
                		dialog.updateFromResponse(response, false);	
                	}
                }
                else if ("NOTIFY".equals(response.getRequest().getMethod()) 
        				&& (response.getStatusCode() >= 200 && response.getStatusCode() <= 299))
                {
                	// For a 2xx to a NOTIFY, only an existing dialog is updated. The NOTIFY must
                	// carry a Subscription-State header, because its state is read without a null
                	// check.
                	if (dialog != null)
                	{
                		response.setDialog(dialog);
                		dialog.updateFromResponse(response, false);

                		SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader)response.getRequest().getHeader("Subscription-State");
                		String subscriptionStateValue = subscriptionState.getState();
                	 
                		if (subscriptionStateValue.startsWith("terminated"))
                		{
                			Logger.log(this + " ProcessNotifyResponse = terminated", 32);
                			dialog.setState((byte) 0);
                			// a NOTIFY without Event (a REFER's) has no subscription, as on receipt
                			if (response.getRequest().getHeader("Event") != null)
                			SipEngineSubscription.removeSubscription(response.getRequest());
                		}                		
                	}
                }
                else if ("SUBSCRIBE".equals(response.getRequest().getMethod()) 
        				&& (response.getStatusCode() >= 200 && response.getStatusCode() <= 299))
                {
                	// A 2xx to a SUBSCRIBE creates the dialog when none matched, then sets state 2
                	// and loads the response data.
                	if (dialog == null)
                	{
                		dialog = new SipEngineDialog(response, false);
                	}
                	if (response.getStatusCode() >= 200 && response.getStatusCode() <= 299)
                	{
                		response.setDialog(dialog);
                		dialog.setState((byte) 2);
                		dialog.updateFromResponse(response, false);
                	}
                }

                // Applies after the cases above: any 3xx to 6xx answer to a non-INVITE, or a 2xx
                // to a BYE, sets state 0. Example: a 481 to an in-dialog SUBSCRIBE ends the
                // dialog, while a 486 to an INVITE leaves it alone.
                if (dialog != null)
                {
                	if ((response.getStatusCode() >=300 && response.getStatusCode() <= 699 && !"INVITE".equals(response.getRequest().getMethod()))
        					|| (response.getStatusCode() >= 200 && response.getStatusCode() <= 299 && "BYE".equals(response.getRequest().getMethod())))
                	{
                		dialog.setState((byte) 0);
                	}
                }               
                                                                                                                                                                                 
                // SDP in this response answers the pending offer, so the offer marker is cleared
                // before the response leaves.
                ContentTypeHeader contentTypeHeader = (ContentTypeHeader) response.getHeader("Content-Type");

                if (dialog != null && contentTypeHeader != null)
                {
                	if ("application/sdp".equals(contentTypeHeader.getValue()))
                	{
                		dialog.unsetOfferCseq();
                	}
                }
                
                ((SipServerTransaction)transaction).sendResponse(response);             
            } 
            else 
            {
                throw new SipEngineException(this + " could not obtain Server Transaction to send " + response.toShortString());
            }
        }

    	
    }
    
    public SipRequest createRequest(String method, URI requestUri) throws SipEngineException
    {
    	// A null Contact URI makes the full overload build one from the local address.
    	return createRequest(method, requestUri, null);
    }   
    
    public SipRequest createRequest(String method, URI requestUri, URI contactUri) throws SipEngineException
    {
        Logger.log("SipCore createRequest", 16);
        // Sets Max-Forwards, To, Request-URI, From, Contact, CSeq, Call-ID and a zero
        // Content-Length; any body and its length are left for the caller to set.
        SipRequest newRequest = new SipRequest();

        newRequest.setMethod(method);

        // Max-Forwards
        MaxForwardsHeader mf = new MaxForwardsHeader(70);
        newRequest.setHeader(mf);
        
        // From address of the configured AOR
        Address sipFromAddress = null;
        
        try
        {
        	// The From address is parsed from the SIP_AOR property on every call; a parse failure
        	// is rethrown wrapped in a SipEngineException.
        	sipFromAddress = SipParser.getParser(Configuration.getProperty("SIP_AOR",  "sip:user@domain.com")).SipAddress(); 
        }
        catch (ParseException e)
        {
        	throw new SipEngineException(e);
        }
        
        // To
        Address toAddress = null;
        // A REGISTER addresses its own AOR, so To is a clone of From; every other method sends To
        // to a clone of the Request-URI.
        if ("REGISTER".equals(method))
        {
        	toAddress = sipFromAddress.clone();
        }
        else
        {
        	toAddress = new Address(requestUri.clone());
        }
        
        ToHeader toHeader = new ToHeader(toAddress);

        newRequest.setHeader(toHeader);

        // Request-URI
        newRequest.setRequestURI(requestUri);

        // From
        FromHeader from = new FromHeader(sipFromAddress);
        newRequest.setHeader(from);

        if (contactUri == null)
        {
            // The default Contact uses the Request-URI's scheme and transport, the local IP
            // address, and the SRV_PORT property, or -1 when that is unset.
            int port = Configuration.getProperty("SRV_PORT", -1);
            contactUri = new URI(requestUri.getScheme(), new HostPort(SipIPConnection.getLocalIPAddress(), port));
            contactUri.setParameter("transport", requestUri.getSchemedTransport());
        }

        // Contact
        if (!"MESSAGE".equals(method) && !"OPTIONS".equals(method) && !"PUBLISH".equals(method))
        {
            newRequest.setHeader(new ContactHeader(contactUri));
        }
       
        // The starting CSeq is random in 0 to 999, so each request built here begins a new
        // sequence.
        CSeqHeader cseq = new CSeqHeader(Utils.getRandom().nextInt(1000), method);

        newRequest.setHeader(cseq);

        // Call-ID
        CallIDHeader callIDHeader = new CallIDHeader(Utils.generateCallIdentifier(SipIPConnection.getLocalIPAddress()));
        newRequest.setHeader(callIDHeader);

        ContentLengthHeader contentLengthHeader = new ContentLengthHeader(0);
       
        newRequest.setHeader(contentLengthHeader);

        newRequest.setCore(this);
        return newRequest;
    }

    /**
     * Handles an incoming request or response, updating dialog state before
     * passing it on to {@link #doMessage(SipMessage)}.
     * 
     * @param sipMessage
     * @param transaction
     * @param connection
     */
    protected final void receive(SipMessage sipMessage, SipTransaction transaction, SipIPConnection connection) throws SipEngineException
    {
        // The transaction is null when the message came straight from the transport rather than
        // through an existing transaction.
        Logger.log(this + " received " + sipMessage.toShortString() + " from " + (transaction != null ? transaction.toString() : "transport"), 16);

        if (sipMessage instanceof SipRequest && transaction == null) 
        {
            // An incoming request with no transaction gets a server transaction here. It is tied
            // to its arrival connection when one is known, so a later send of the response can
            // find it.
            transaction = new SipServerTransaction((SipRequest) sipMessage);
            if (connection != null)
            {
            	SipServerTransport.registerTransaction((SipServerTransaction)transaction, connection);
            }
        }

        SipMessage sipMsg = sipMessage;
        
		// A To tag marks a message as belonging to an existing dialog. A CANCEL without one is
		// matched by the three-argument lookup instead.
		ToHeader toHeader = (ToHeader) sipMsg.getHeader("To");
		String remoteTag = null;
		if (toHeader != null)
		{
			remoteTag = toHeader.getParameter("tag");
		}

		SipEngineDialog dialog = null;
		if (remoteTag != null)
		{
			dialog = SipEngineDialog.matchSipDialog(sipMsg, true);
            sipMsg.setDialog(dialog);
        }
		else if ("CANCEL".equals(sipMsg.getMethod()))
		{
			dialog = SipEngineDialog.matchSipDialog(sipMsg, true, true);
		}
		
		// Falls back to any dialog already attached to the message.
		if (dialog == null)
		{
			dialog = sipMsg.getDialog();
		}
		
		if (sipMsg instanceof SipResponse) 
		{
            SipResponse sipResponse = (SipResponse) sipMsg;
            if ("INVITE".equals(sipResponse.getRequest().getMethod()))
            {
                // A response to an INVITE uses the request's dialog, or creates a new one, so
                // dialog is never null for the rest of this branch.
                if (dialog == null)
                {
                	dialog = sipResponse.getRequest().getDialog();
                	if (dialog != null)
                	{
                		sipMsg.setDialog(dialog);
                	}
                	else
                	{
                	    dialog = new SipEngineDialog(sipResponse, true);
                	}
                	
                }
                ContentTypeHeader contentTypeHeader = (ContentTypeHeader) sipMsg.getHeader("Content-Type");

                // SDP in an INVITE response is recorded with false, marking the offer as the
                // remote side's.
                if (contentTypeHeader != null)
                {
                	if ("application/sdp".equals(contentTypeHeader.getValue()))
                	{
                		CSeqHeader cseq = (CSeqHeader) sipMsg.getHeader("CSeq");
                		int cseqNb = cseq.getNumber();
                		dialog.setOfferCseq(cseqNb, false);
                	}
                }
                // Provisional and 2xx responses both pass through setEarly while the dialog is in
                // state 3 or 1; only a 2xx then sets state 2 and loads the remote data.
                if (sipResponse.getStatusCode() >= 100 && sipResponse.getStatusCode() <= 199) 
                {
                    if (dialog.getState() == 3 || dialog.getState() == 1)
                    {
                    	dialog.setEarly(sipResponse, true);
                    }
                } 
                else if (sipResponse.getStatusCode() >= 200 && sipResponse.getStatusCode() <= 299) 
                {
                    if (dialog.getState() == 3 || dialog.getState() == 1)
                    {
                    	dialog.setEarly(sipResponse, true);
                    }
                    dialog.setState((byte) 2);
                    dialog.updateFromResponse(sipResponse, true);
                }
            } 
            else if ("SUBSCRIBE".equals(sipResponse.getRequest().getMethod()) || "REFER".equals(sipResponse.getRequest().getMethod()))
            {
                // The request's dialog already in state 0 with no match for the response leaves
                // everything unchanged, so a late 2xx cannot revive an ended subscription.
                if (dialog == null && sipResponse.getRequest().getDialog() != null && sipResponse.getRequest().getDialog().getState() == 0)
                {
                	// The final NOTIFY may come before the 2xx to an unsubscribe, on another
                	// connection: the dialog it ended stays ended.
                }
                else if (sipResponse.getStatusCode() >= 200 && sipResponse.getStatusCode() <= 299) 
                {
                    if (dialog == null)
                    {
                    	dialog = sipResponse.getRequest().getDialog();
                    	
                    	// The request's dialog is reused only when its local CSeq equals the
                    	// response's. Example: local CSeq 5 with a response CSeq of 5 reuses it,
                    	// while a response CSeq of 4 gets a new dialog.
                    	if (dialog != null && dialog.getLocalSeqN() == ((CSeqHeader) sipResponse.getHeader("CSeq")).getNumber())
                    	{
                        	sipMsg.setDialog(dialog);
                        	dialog.setEarly(sipResponse, true);
                    	}
                    	else
                    	{
                    		dialog = new SipEngineDialog(sipResponse, true);
                    	}
                    }
                    
                    dialog.setState((byte) 2);
                	dialog.updateFromResponse(sipResponse, true);
                }
                else
                {
                	Logger.log(this + " processSubscribeResponse: status code is not 2xx" , 32);
                }
            }
            else if ("NOTIFY".equals(sipResponse.getRequest().getMethod()))
            {
                // The NOTIFY request must carry Subscription-State, and the response must already
                // have a dialog attached, since both are dereferenced without checks.
                SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) sipResponse.getRequest().getHeader("Subscription-State");
                String subscriptionStateValue = subscriptionState.getState();
            	 
            	if (subscriptionStateValue.startsWith("terminated"))
            	{
            		sipResponse.getDialog().setState((byte) 0);
            	}          		
            }

            // A 500 to an ACK leaves the dialog alive. Otherwise any 3xx to 6xx answer to a
            // non-INVITE ends it, and so does any response to a BYE, provisional included, whereas
            // send ends on a BYE only for 2xx.
            if (dialog != null && sipResponse.getStatusCode() == 500 && ((CSeqHeader) sipResponse.getHeader("CSeq")).getMethod().equals("ACK"))
            {
            	// Do not terminate the dialog because of a failed ACK
            }
            else if (dialog != null && ((sipResponse.getStatusCode() >=300 && sipResponse.getStatusCode() <= 699 && !"INVITE".equals(sipResponse.getRequest().getMethod()))
				|| ("BYE".equals(sipResponse.getRequest().getMethod()))))
            {
            	dialog.setState((byte) 0);
            }
		}
		else if (sipMsg instanceof SipRequest && remoteTag != null) 
		{ // only for subsequent requests		
            // Only requests with a To tag reach here; requests that start a dialog skip all the
            // checks and go straight to doMessage.
            SipRequest sipRequest = (SipRequest) sipMsg;
			
			// With no matching dialog, a non-NOTIFY gets 481 and is not passed on. A NOTIFY still
			// gets through if a subscription dialog can be found for it.
			if (dialog == null)
			{
                if (!"NOTIFY".equals(sipRequest.getMethod()))
                {
            		SipResponse response = sipRequest.createResponse(481);
    	            response.send();
    	        	return;
                }
                else if (!isNotifyAcceptable(sipRequest, dialog))
                {
            		SipResponse response = sipRequest.createResponse(481);
    	            response.send();
    	        	return;
                }
			}
			else
			{            
				// CSeq ordering for every method but ACK. Example: with a last remote CSeq of 7, a
				// request with 7 is dropped silently, 9 is accepted and stored, and 5 gets a 500.
				// A stored -1 accepts any first value.
				CSeqHeader cSeqHeader = (CSeqHeader) sipRequest.getHeader("CSeq");
				int cSeqInt = cSeqHeader.getNumber();

				if (!sipRequest.getMethod().equals("ACK"))
				{
					if (cSeqInt == dialog.getRemoteSeqN())
					{
						return;
					}
					else if (dialog.getRemoteSeqN() == -1 || cSeqInt > dialog.getRemoteSeqN())
					{
						dialog.setRemoteSeqN(cSeqInt);
					}
					else
					{
						SipResponse response = sipRequest.createResponse(500);
						response.send();
						return;
					}
				}
				// An in-dialog NOTIFY with an Event must match its subscription; one without an
				// Event skips the check, like a NOTIFY sent for a REFER.
				if ("NOTIFY".equals(sipRequest.getMethod()) && sipRequest.getHeader("Event") != null)
				{
					if (!isNotifyAcceptable(sipRequest, dialog))
					{
						SipResponse response = sipRequest.createResponse(481);
			            response.send();
			        	return;
					}					
				}
				else if ("PRACK".equals(sipRequest.getMethod()))
				{
					// A PRACK stops the provisional retransmission timer of the server transaction
					// named by the RAck method and CSeq. A PRACK without RAck, or with no matching
					// transaction, still goes on to doMessage.
					RAckHeader rackHeader = (RAckHeader) sipRequest.getHeader("RAck");
					if (rackHeader != null)
					{
			        	SipServerTransaction pracktransaction = SipServerTransport.findTransaction(rackHeader.getMethod(), rackHeader.getCSeqNumber());
			        	if (pracktransaction != null)
			        	{
			        		pracktransaction.stopProvisionalTimer();
			        	}
					}
				}
				else if ("UPDATE".equals(sipRequest.getMethod()))
				{
					// An UPDATE that arrives while an offer is pending is refused. If this side
					// sent the offer, it gets 491; if the remote side did, it gets 500 with a
					// Retry-After of 0 to 10.
					if (dialog.getOfferCseq() != -1)
					{
						if (dialog.offerSent())
						{
		            		SipResponse response = sipRequest.createResponse(491);
		    	            response.send();
		    	        	return;
						}
		            	// The generator is seeded with the current time on each use, and
		            	// nextInt(11) gives 0 through 10 inclusive.
		            	Random rand = new Random(System.currentTimeMillis());
		            	int retryAfter = rand.nextInt(11);
		        		RetryAfterHeader retryHeader = new RetryAfterHeader(retryAfter, null);
		        	    SipResponse response = sipRequest.createResponse(500);
			        	response.setHeader(retryHeader);    
			        	response.send();
			        	return;
		        	}
		        	
				}

				// A request's own offer is recorded only after the UPDATE check above, which must see
				// the offer that was pending before it.
				ContentTypeHeader contentTypeHeader = (ContentTypeHeader) sipRequest.getHeader("Content-Type");

				if (contentTypeHeader != null)
				{
					if ("application/sdp".equals(contentTypeHeader.getValue()))
					{
						CSeqHeader cseq = (CSeqHeader) sipRequest.getHeader("CSeq");
						int cseqNb = cseq.getNumber();
						dialog.setOfferCseq(cseqNb, false);
					}
				}
			}         
        }
		// Reached only by messages that passed every check above; every rejection path returns
		// before this point.
		doMessage(sipMsg);
    }           

    /**
     * Creates a copy of the challenged request carrying a digest Authorization
     * or Proxy-Authorization header for the given credentials.
     */
    protected final SipRequest createAuthenticatedRequest(SipResponse response, String username, String password)
    {
    	// All changes are made on the clone returned by getRequest().clone(), and that clone is
    	// returned even when the response carries no challenge.
    	SipRequest origRequest = response.getRequest().clone();
        // WWW-Authenticate wins when both challenge kinds are present; the answer header type
        // follows whichever challenge was used.
        WWWAuthenticateHeader wwwAuthHeader = (WWWAuthenticateHeader) response.getHeader("WWW-Authenticate");

        if (wwwAuthHeader == null)
        {
            wwwAuthHeader = (WWWAuthenticateHeader) response.getHeader("Proxy-Authenticate");
        }

        if (wwwAuthHeader != null) 
        {   	   
            // Old credentials, the challenge header itself and the previous Via headers are
            // stripped, so the reissued request carries only the new answer.
            origRequest.removeHeader("Authorization");
            origRequest.removeHeader("Proxy-Authorization");
            origRequest.removeHeader(wwwAuthHeader.getName());	            
            origRequest.removeHeader("Via");

            AuthorizationHeader auth;
            if ("WWW-Authenticate".equals(wwwAuthHeader.getName()))
            {
                auth = new AuthorizationHeader();
            } 
            else 
            {
                auth = new ProxyAuthorizationHeader();
            }
             
            auth.setUsername(username);
            auth.setRealm(wwwAuthHeader.getRealm());
            auth.setNonce(wwwAuthHeader.getNonce());
            String uri = origRequest.getRequestURI().toString();
            auth.setUri(uri);
            // nc is fixed at 1, because each challenge is answered once with a fresh cnonce.
            auth.setNc("00000001");
            auth.setCnonce(Utils.generateCNonce());
            
            auth.setAlgorithm(wwwAuthHeader.getAlgorithm());
            auth.setOpaque(wwwAuthHeader.getOpaque());
            if (wwwAuthHeader.getQopValues().size() > 0)
            {
                // Only the first offered qop value is used; if none is offered, nc, cnonce and
                // qop are left out of the digest input below.
                auth.setQop((String) wwwAuthHeader.getQopValues().elementAt(0));
            }
            
            // A1 is username:realm:password and A2 is METHOD:uri, each hashed with Utils.digest
            // and written out as hex.
            String method = origRequest.getMethod();
            String A1, A2, HA1 = null, HA2 = null, HA = null;
            StringBuffer buf = new StringBuffer(auth.getUsername());
            buf.append(":").append(auth.getRealm());
            buf.append(":").append(password);

            A1 = buf.toString();
            HA1 = Utils.toHexString(Utils.digest(A1.getBytes()));
            buf = new StringBuffer(method.toUpperCase());
            buf.append(":").append(auth.getUri());

            A2 = buf.toString();
            HA2 = Utils.toHexString(Utils.digest(A2.getBytes()));

            buf = new StringBuffer(HA1);
            buf.append(":").append(auth.getNonce());
            if (wwwAuthHeader.getQopValues().size() > 0)
            {
                buf.append(":").append(auth.getNc());
                buf.append(":").append(auth.getCnonce());
                buf.append(":").append(auth.getQop());
            }
            buf.append(":").append(HA2);

            // H (H(A1) : nonce : nc : cnonce : qop : H(A2)), or H (H(A1) : nonce : H(A2)) without qop
            HA = Utils.toHexString(Utils.digest(buf.toString().getBytes()));
            auth.setResponse(HA);
                
            // The CSeq is raised by one so that the reissued request counts as a new transaction
            // in the same sequence; a request without CSeq is left as is.
            CSeqHeader cseq = (CSeqHeader) origRequest.getHeader("CSeq");
            if (cseq != null)
            {
                cseq.setNumber(cseq.getNumber() + 1);
            }	            

            // Added as a new header, since any previous Authorization or Proxy-Authorization was
            // removed above.
            origRequest.addHeader(auth, false);
        }

        return origRequest;
    }

    
    /**
     * Has side effects beyond the boolean result. For a NOTIFY with no dialog, it looks up the
     * subscription dialog and, when found, marks it early with the NOTIFY and accepts it. With a
     * dialog, it rejects a mismatched event and accepts the rest, closing the refresh for a
     * terminated subscription first.
     */
    private boolean isNotifyAcceptable(SipRequest notifyRequest, SipEngineDialog dialog)
    {
        if (dialog == null)
        {
            dialog = SipEngineSubscription.getSubscriptionDialog(notifyRequest, false);
            if (dialog != null)
	        {        
        		dialog.setEarly(notifyRequest);
        		return true;
	        }
    		return false;
	    }
	    else
	    {
			if (!SipEngineSubscription.matchSubscriptionEvent(notifyRequest))
			{
				Logger.log(this + " Notify event does not match Subscribe event" , 32);
				return false;
			}            
            SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) notifyRequest.getHeader("Subscription-State");
            String subscriptionStateValue = subscriptionState.getState();

			if (subscriptionStateValue.startsWith("terminated"))
			{
				Logger.log(this + " Notify with Subscription-State = terminated" , 32);
				// A terminated state stops the refresh helper's container for this subscription,
				// so no further refresh SUBSCRIBE goes out, yet the NOTIFY itself is still
				// accepted.
				int container = SipEngineSubscription.getRefreshSubscriptionId(notifyRequest);
				SipRefreshHelperImpl.getInstance().close(container);
			}
	    }
    	return true;
    }
    
    /*
     * Override this to process messages
     */
    protected abstract void doMessage(SipMessage msg);


    /**
     * Transactions are terminated before connections are closed, so none is left pending on a
     * connection that is already gone.
     */
    public void terminate() throws SipEngineException
    {
        SipTransaction.terminateAll();
        SipIPConnection.closeAll();
    }
}
