package com.ericsson.research.sip;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.CallIDHeader;
import com.ericsson.research.sip.header.Contact;
import com.ericsson.research.sip.header.ContactHeader;
import com.ericsson.research.sip.header.ContentLengthHeader;
import com.ericsson.research.sip.header.FromHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.header.MaxForwardsHeader;
import com.ericsson.research.sip.header.RecordRouteHeader;
import com.ericsson.research.sip.header.RouteHeader;
import com.ericsson.research.sip.header.ToHeader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * a object of this class represents a sip dialog.
 * It is identified by the call-Id, local tag and remote tag.
 * One Dialog can be created on the reception of a 1xx or 2xx response to a request.
 */
public class SipEngineDialog {
    /**
     * the last response used to update this dialog
     */
    private SipResponse lastResponse;

    private SipCore core;

    /**
     * timer task to terminate this dialog after 64 seconds if still in early state
     */
    private TimerTask expiryTask;

    /**
     * one timer thread shared by the expiry tasks of all dialogs
     */
    private static final Timer expiryTimer = new Timer();

    /**
     * the sip dialog Call-Id header value
     */
    private String callId;
    /**
     * the sip dialog local tag
     */
    private String localTag;
    /**
     * the sip dialog Call-Id remote tag
     */
    private String remoteTag;
    /**
     * the dialog state (0 terminated, 1 early, 2 confirmed, 3 initialized, -1 not set)
     */
    private byte state = -1;
    /**
     * the dialog Local CSeq value
     */
    private int localSeqN = -1;
    /**
     * the dialog remote CSeq value
     */
    private int remoteSeqN = -1;
    /**
     * the dialog Contact/remote-target
     */
    private URI remoteTarget;
    /**
     * the address of the UA
     */
    private Address localAddress;
    /**
     * the address of the remote party
     */
    private Address remoteAddress;
    /**
     * whether the dialog is secure
     */
    private boolean secure;
    /**
     * the route-set
     */
    private Vector routeSet = new Vector(); // <Contact>
    /**
     * The local contact header or null if not (yet) set
     */
    private ContactHeader contactHeader;
    /**
     * the initial CSEQ when this dialog was built
     */
    private int initialCSeq=-1;

    private int offerCseq=-1; // The CSEQ of a pending offer or -1
    private boolean offerSentFlag;

    /**
     * Used on the client side before any response; the dialog starts in state 3 and takes its
     * local CSeq from the outgoing request, so createRequest continues numbering from that value.
     */
    protected SipEngineDialog(SipRequest request) { //When EngineDialog is used as SIP client...
        ContactHeader contact = (ContactHeader) request.getHeader("Contact");
        if (contact != null)
            setContactHeader((ContactHeader) contact.clone());
        request.setDialog(this);
        setState((byte) 3); // initialized
        localSeqN = ((CSeqHeader)request.getHeader("CSeq")).getNumber();
    }

    /**
     * On the server side the local Contact is copied from the response we send; a client-side
     * dialog leaves it unset here.
     */
    protected SipEngineDialog(SipResponse response, boolean uac) {
    	ContactHeader contact = (ContactHeader) response.getHeader("Contact");
    	if (contact != null && uac == false) setContactHeader((ContactHeader) contact.clone());
    	setEarly(response, uac);
    	response.getRequest().setDialog(this);
    }


    /**
     * configure this dialog from a 1xx (early) or 2xx (confirmed) response
     * @param response the 1xx or 2xx sipResponse received or sent
     * @param uac inidcates whether this dialog is created to client requests
     */
    public void setEarly(SipResponse response, boolean uac) {
    	String oldId = getDialogId();
    	// Secure only when the response came over TLS and the original request URI used the sips
    	// scheme; either alone leaves secure false.
    	if( response.isReceivedOverTLS() && "sips".equals(response.getRequest().getRequestURI().getScheme()))
    		secure = true;

    	this.callId = ((CallIDHeader)response.getRequest().getHeader("Call-ID")).getCallId();

    	if(this.callId==null)
    		throw new IllegalArgumentException("Missing Call-ID header");

    	// set remote and local CSeq
		if(uac) {
			localSeqN = ((CSeqHeader)response.getRequest().getHeader("CSeq")).getNumber();
			localTag = ((FromHeader)response.getRequest().getHeader("From")).getParameter("tag");
			remoteTag = ((ToHeader)response.getHeader("To")).getParameter("tag");
			remoteAddress = ((ToHeader)response.getHeader("To")).getAddress();
			localAddress = ((FromHeader)response.getHeader("From")).getAddress();
		}
		else {
			remoteSeqN  = ((CSeqHeader)response.getRequest().getHeader("CSeq")).getNumber();
			// initialCSeq keeps the first remote CSeq; later calls to setEarly on the same dialog
			// do not overwrite it.
			if (initialCSeq == -1) {
				initialCSeq = remoteSeqN;
			}
			localTag = ((ToHeader)response.getHeader("To")).getParameter("tag");
			remoteTag = ((FromHeader)response.getRequest().getHeader("From")).getParameter("tag");
			remoteAddress = ((FromHeader)response.getHeader("From")).getAddress();
			localAddress = ((ToHeader)response.getHeader("To")).getAddress();
		}

		// Must run before setState so the remote target and route set are in place once the dialog
		// is registered.
		updateFromResponse(response, uac);

		if(response.getStatusCode() >= 100 && response.getStatusCode() <= 199) {
			setState((byte) 1); // early
		}
		else if(response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
			setState((byte) 2); // confirmed
		}
		else {
			// Only 1xx and 2xx can make a dialog; any other status throws before the dialog is put
			// in the table.
			throw new IllegalArgumentException("Cannot create a dialog on " + response);
		}
		core=response.getCore();
		response.setDialog(this);
		// Registered under the id built from the tags just set; a key this dialog held before
		// is removed first.
		if (dialogs.get(oldId) == this)
			dialogs.remove(oldId);
		dialogs.put(getDialogId(), this);
    }

    /**
     * Server side, built from an incoming request before any response, so the local To tag may
     * still be null and is then left out of the id.
     */
    public synchronized void setEarly(SipRequest request) { // create dialogue on incoming request...
    	this.callId = ((CallIDHeader)request.getHeader("Call-ID")).getCallId();

    	if(this.callId==null)
    		throw new IllegalArgumentException("Missing Call-ID header");

    	// set remote and local CSeq
		remoteSeqN  = ((CSeqHeader)request.getHeader("CSeq")).getNumber();
		if (initialCSeq == -1) {
			Logger.log("SETTING INITIAL CSEQ " + initialCSeq + " -> " + remoteSeqN, 16);
			initialCSeq = remoteSeqN;
		}
		if (state != 2)
			localTag = ((ToHeader)request.getHeader("To")).getParameter("tag");
		remoteTag = ((FromHeader)request.getHeader("From")).getParameter("tag");
		remoteAddress = ((FromHeader)request.getHeader("From")).getAddress();
		localAddress = ((ToHeader)request.getHeader("To")).getAddress();


		// early, unless the 2xx to the SUBSCRIBE, taken on another connection's thread, has
		// confirmed the dialog meanwhile
		if (state != 2)
			setState((byte) 1);
		core=request.getCore();
		request.setDialog(this);
		dialogs.put(getDialogId(), this);
    }

    /**
     * Shared by all dialogs; keys are lower-cased Call-ID + local tag + remote tag.
     */
    private final static Hashtable dialogs = new Hashtable();

    /**
     * @param message sipMessage received or to send
     * @param incoming designates the origin of the sipMessage. True for received messages False for sent messages
     * @return the dialog or null if no matched dialog found.
    */
    public static SipEngineDialog matchSipDialog(SipMessage message,boolean incoming){return matchSipDialog(message,incoming,false);}

    /**
     * @param message sipMessage received or to send
     * @param incoming designates the origin of the sipMessage. True for received messages False for sent messages
     * @param allowMissingToTag if no exact match is found, match a dialog by Call-ID and From tag only
     * @return the dialog or null if no matched dialog found.
    */
    public static SipEngineDialog matchSipDialog(SipMessage message,boolean incoming,boolean allowMissingToTag) {
    	StringBuffer sb = new StringBuffer();

    	String callId = ((CallIDHeader)message.getHeader("Call-ID")).getCallId();

    	sb.append(callId);

    	String fromTag = ((FromHeader)message.getHeader("From")).getParameter("tag");
    	String toTag = ((ToHeader)message.getHeader("To")).getParameter("tag");

    	// The message's local side is From for received responses and sent requests, and To
    	// otherwise; the key is built in the same local-then-remote order as getDialogId.
    	if(( incoming && message instanceof SipResponse) || (!incoming && message instanceof SipRequest )) {
    		sb.append(fromTag);sb.append(toTag);
    	}
    	else {
    		sb.append(toTag);sb.append(fromTag);
    	}

    	// Key is lower-cased to match getDialogId; a missing tag is appended as the text "null",
    	// which getDialogId never produces.
    	SipEngineDialog dialog = (SipEngineDialog)dialogs.get(sb.toString().toLowerCase());
    	// Fallback scan by Call-ID prefix and From-tag suffix; if several keys match, the last one
    	// enumerated wins. A null From tag throws here.
    	if (dialog == null && allowMissingToTag) {
    		Enumeration keys = dialogs.keys();
    		fromTag = fromTag.toLowerCase();
    		callId = callId.toLowerCase();
    		Logger.log("callid='" + callId + "', from='" + fromTag + "'", 16);
	    	while(keys.hasMoreElements()) {
	    		String key = (String)keys.nextElement();key=key.toLowerCase();
	    		Logger.log("Compare key='"+key+"'", 16);
	    		if (key.startsWith(callId) && key.endsWith(fromTag)) {
	    			// We got it, hopefully...
	    			dialog = (SipEngineDialog)dialogs.get(key);
	    		}
	    	}
    	}

    	Logger.log((incoming?"<-":"->")+
    			((dialog!=null)?("Found matching " + dialog):"No dialog found")
    			,4);
    	// Dumps every stored key at level 16 to help trace failed matches.
    	if(dialog == null) {
    		Logger.log("**>"+sb.toString().toLowerCase(),16);
        	Enumeration keys = dialogs.keys();

        	while(keys.hasMoreElements()) {
        		Logger.log("   " + (String)keys.nextElement(),16);
        	}
    	}
    	return dialog;
    }


    /**
     * Update the dialog from a 1xx of 2xx response : the last response, the remote target and the route-set
     * @param response the received response or the sent response
     * @param uac inidcates if the dialog should be considered from a client point of view
     */
    protected final void updateFromResponse(SipResponse response, boolean uac) {
    	lastResponse = response;
    	ContactHeader ch = null;
    	if(uac) {
    		ch = (ContactHeader)response.getHeader("Contact");
    	}
    	else {
    		// A server takes the remote target from the request's Contact, a client from the
    		// response's Contact; only the first contact is used.
    		ch = (ContactHeader)response.getRequest().getHeader("Contact");
    	}

    	if(ch != null) {
    		remoteTarget = ch.getContact(0).getAddress().getURI();
    	}

    	Header[] rr = null;

    	// A Record-Route in the response replaces the whole route set; without one the old set is
    	// kept.
    	if((rr = response.getHeaders("Record-Route")) != null) {
    		routeSet.removeAllElements();
    		for(int i = 0; i < rr.length; i++) {
    			RecordRouteHeader header = (RecordRouteHeader)rr[i];
    			for(int i1 = 0; i1 < header.getNumberOfRoutes(); i1++) {
    				if(uac) {
    					// A client reverses the Record-Route order (front insertion), a server
    					// keeps it, so the first element is always the nearest hop.
    					routeSet.insertElementAt(header.getRoute(i1), 0);
    				}
    				else {
    					routeSet.addElement(header.getRoute(i1));
    				}
    			}
    		}
    	}
    }

    public SipResponse getLastResponse() {
    	return lastResponse;
    }

    /**
     * create a new SipRequest according to this dialog. Typically used for an ACK or a BYE.
     * @param method the request method
     * @return the created SipRquest
     */
    public SipRequest createRequest(String method) {
        return createRequest(method,-1);
    }

    /**
     * create a new SipRequest according to this dialog. Typically used for an ACK or a BYE.
     * @param method the request method
     * @param cseq can be -1 for auto-calculation (+1)
     * @return the created SipRquest
     */
    public SipRequest createRequest(String method, int cseq) {
    	Logger.log("SipEngineDialog createRequest",16);
    	// Terminated dialogs cannot send; the checks below turn missing dialog data into an
    	// exception instead of a broken request.
    	if(state == 0) {
    		throw new IllegalStateException("Dialog is terminated");
    	}

        if (remoteAddress==null) throw new NullPointerException("RemoteAdress is null!!");
        if (localAddress==null) throw new NullPointerException("LocalAdress is null!!");
        if (callId==null) throw new NullPointerException("Call-Id is null!!");
        if (remoteTarget==null) throw new NullPointerException("RemoteTarget is null!!");
    	if(core==null) throw new NullPointerException("core is null!!");

    	SipRequest request = new SipRequest();
    	request.setMethod(method);
    	Address to = remoteAddress.clone();

    	ToHeader th = new ToHeader(to);
    	if(remoteTag != null) {
    		th.setParameter("tag", remoteTag);
    	}
    	request.setHeader(th);

    	to = localAddress.clone();
    	FromHeader fh = new FromHeader(to);
    	if(localTag != null) {
    		fh.setParameter("tag", localTag);
    	}

    	request.setHeader(fh);

    	request.setHeader(new CallIDHeader(callId));

    	// With -1 the local CSeq is bumped, starting at 1 if unset (e.g. 5 gives 6); an explicit
    	// cseq is used as is and leaves localSeqN unchanged.
    	if (cseq==-1)
        	if(localSeqN==-1) {
        		localSeqN=1;
        	}
        	else {
        		++localSeqN;
        	}
    	request.setHeader(new CSeqHeader(cseq==-1?localSeqN:cseq, method));

    	request.setRequestURI(remoteTarget.clone());

    	addRouteHeaders(request);
    	// The same ContactHeader object is set on every request, not a copy.
    	if (getContactHeader() != null) {
    		request.setHeader(getContactHeader());
    	}
    	request.setHeader(new MaxForwardsHeader(70));
    	request.setHeader(new ContentLengthHeader(0));

        request.setCore(core);

        request.setDialog(this);

    	return request;
    }

    /**
     * add the route headers to a request
     * @param request the request on which you add the route headers
     */
    private void addRouteHeaders(SipRequest request) {
    	for(int i = 0; i < routeSet.size(); i++) {
    		// Routes are added in route-set order, nearest hop first.
    		request.addHeader( new RouteHeader( (Contact)routeSet.elementAt(i) ), false );
    	}
    }

    /**
     * @return a unique indentifier of this dialog
     */
    public String getDialogId() {
    	if(callId == null) {
    		// Without a Call-ID every dialog shares this id.
    		return "no-id";
    	}
    	StringBuffer sb = new StringBuffer(callId);
    	if(localTag != null) {
    		sb.append(localTag);

    	}
    	if(remoteTag != null) {
    		sb.append(remoteTag);
    	}
    	return sb.toString().toLowerCase();
    }

    /**@return the state of this dialog (0 terminated, 1 early, 2 confirmed, 3 initialized, -1 not set)*/
    public byte getState() {
    	return state;
    }

    /**
     * sets the state of the dialog
	 * @param state the new state (0 terminated, 1 early, 2 confirmed, 3 initialized)
     */
    protected final synchronized void setState(byte state) {
    	// Terminated is final; any move out of state 0 throws.
    	if(this.state == 0 && state != 0) {
    		throw new IllegalStateException("Dialog is terminated");
    	}
    	this.state = state;



    	// set up timeout if set to early
    	if(state == 1) {
    		// Each early transition starts a new 64 s expiry task; an earlier task still pending
    		// from a prior early state is replaced without being cancelled.
    		expiryTask = new DialogExpiryTask(this);
    		expiryTimer.schedule(expiryTask, 64000);
    	}
    	else if(expiryTask != null) { // cancel timeout if no longer early
    		expiryTask.cancel();
    		expiryTask = null;
    	}

    	if(state == 0) {
    		// The id is computed from the current tags, so it must match the key used at
    		// registration for the removal to work.
    		dialogs.remove(getDialogId());
    	}

    	Logger.log((state == 3 ? "Initialized" : state == 1 ? "Early" : ( state == 2 ? "Confirmed" : "Terminated") )+ " " + this, 4);
    }

    /**
     * @return the remote CSeq value
     */
    protected final int getRemoteSeqN() {
    	return remoteSeqN;
    }

    /**set the new remote sequence number
     * @param remoteSeqN the remote sequence number*/
    protected final void setRemoteSeqN(int remoteSeqN) {
    	this.remoteSeqN = remoteSeqN;
    }

    /**@return the local C-Seq*/
    public int getLocalSeqN() {
    	return localSeqN;
    }

    /**
     * @return the sip dialog as a string
     */
    public String toString() {
    	return "SIP Dialog [" + getDialogId() + "]";
    }

    /**@return true if the dialog is a Secure Dialog*/
    public boolean isSecure() {
    	return secure;
    }

	/**Returns the local contact header or null if none set
	 * @return the local contact header or null if none set*/
	public ContactHeader getContactHeader() {
		return contactHeader;
	}
	/**
	 * Sets the contact header to associate with this dialog
	 * @param contactHeader
	 */
	public void setContactHeader(ContactHeader contactHeader) {
		this.contactHeader = contactHeader;
	}
	
	public void setOfferCseq(int cseqNo, boolean sent) {
		offerCseq = cseqNo;
		offerSentFlag = sent;
	}
	
	public void unsetOfferCseq() {
		offerCseq = -1;
	}
	
	public int getOfferCseq() {
		return offerCseq;
	}

	public boolean offerSent() {
		return offerSentFlag;
	}
}
