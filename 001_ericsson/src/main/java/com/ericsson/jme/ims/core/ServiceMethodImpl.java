/*
 * Builds and sends the SIP requests and responses of one IMS service method, and records the
 * messages it has exchanged. Callers fill the lazily created next request or response. A send
 * method then picks the connection: a new client connection from the service, one from a dialog,
 * or the server connection of a received request. It passes that connection to send, which copies
 * Accept-Contact headers, the pending SDP, message headers, delayed parameters and body parts onto
 * it before sending. After a successful send the next message and the pending SDP are cleared, so
 * each round starts empty. Previous requests and responses are kept per method number, and the
 * response callback is left to subclasses.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.DialogRequestHandler;
import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.platform.MimeCodec;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.CoreServiceConfig;
import com.ericsson.jme.ims.util.AcceptContactHeaderUtil;
import com.ericsson.jme.ims.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javay.microedition.ims.core.Message;
import javay.microedition.ims.core.ServiceMethod;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipClientConnectionListener;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipException;
import javay.microedition.sip.SipRefreshListener;
import javay.microedition.sip.SipServerConnection;

/**
 * Abstract: subclasses supply notifyResponse, which receives the responses to the client
 * connections this class registers itself on as listener.
 */
public abstract class ServiceMethodImpl implements ServiceMethod, SipClientConnectionListener {

	/**
	 * The owning service, used to create connections, read configuration and register dialogs.
	 */
	private ServiceImpl service;
	private boolean originated;
	/**
	 * Connection used by the most recent send; each send method replaces it, and
	 * sendDialogRequest() with no argument takes its dialog from it when none is registered.
	 */
	private SipConnection connection;
	private String remoteUserId = null;
    /**
     * Only the first request stored per method is kept, since addPreviousRequest ignores later
     * ones until clearPrevious runs.
     */
    private Hashtable previousRequests = new Hashtable();           // maps Integer(method)->Message
    /**
     * Responses accumulate in arrival order; clearPrevious drops them together with the stored
     * request.
     */
    private Hashtable previousResponses = new Hashtable();          // maps Integer(method)->Vector of Message
	
    /**
     * Lazily created by getNextRequest and reset to null after a successful send, so the following
     * call starts a fresh message.
     */
    private MessageImpl nextRequest = null;
	private MessageImpl nextResponse = null;
	
	/**
	 * Set by registerDialog or by the first sendDialogRequest() and then reused for later
	 * in-dialog requests.
	 */
	private SipDialog dialog;
	/**
	 * Pending SDP text; send attaches it as a body part of whichever message goes out next and
	 * then clears it.
	 */
	private String sdp;
	
	private String localUserId;

	
	/**
	 * A null preferredUserId falls back to the service default, and a null toUserId makes the
	 * remote id equal the local one, so a call with both null addresses the default user to
	 * itself. The method argument is only logged.
	 */
	public ServiceMethodImpl (ServiceImpl service, String preferredUserId,
			String method, String toUserId, boolean originated) {
		
		Log.debug("ServiceMethodImpl: Constructor");
		String remoteUserId;
		
		if (preferredUserId == null)
			localUserId = service.getDefaultUserId();
		else
			localUserId = preferredUserId;
		
		if (toUserId == null)
			remoteUserId = localUserId;
		else
			remoteUserId = toUserId;

		this.remoteUserId = remoteUserId;

		this.service = service;
		this.originated = originated;

		Log.debug("prefferedUserId: " + this.localUserId + " ,remotePUI: " + this.remoteUserId);
		
        Log.debug("ServiceMethodImpl.new(): Created a new Service Method");
        Log.debug("ServiceMethodImpl.new(): service = " + service);
        Log.debug("ServiceMethodImpl.new(): method = " + method);
        Log.debug("ServiceMethodImpl.new(): originated = " + originated);
        Log.debug("ServiceMethodImpl.new(): toUserId = " + toUserId);
	}
	

    // -------------------------------- Methods for Previous Messages --------------------------------
	
    /**
     * @return Message - null if none exists
     * @throws IllegalArgumentException - if method is invalid.
     */
    public Message getPreviousRequest(int method) {
        // validate
        if (!isValidMethod(method))
            throw new IllegalArgumentException("Not a valid method: " + method);
        return (Message) previousRequests.get(new Integer(method));
    }

    /**
     * @return Message[] - null if there were none responses.
     * @throws IllegalArgumentException - if method is invalid.
     */
    public Message[] getPreviousResponses(int method) {
        // validate
        if (!isValidMethod(method))
            throw new IllegalArgumentException("Not a valid method: " + method);
        // Returns a new array copied from the stored Vector, so callers changing the array do not
        // alter the recorded history.
        Vector responses;
        if ((responses = (Vector) previousResponses.get(new Integer(method))) == null)
            return null;
        Message[] result = new Message[responses.size()];
        responses.copyInto(result);
        return result;
    }

    /**
     * Validates method.
     */
    private static boolean isValidMethod(int method) {
        // Only the numbers 1 to 10 pass; for example 0 or 11 make both public getters throw.
        if ((method != 1) && (method != 2) && (method != 3)
                && (method != 4) && (method != 5) && (method != 6)
                && (method != 7) && (method != 8) && (method != 9)
                && (method != 10)) {
            return false;
        }
        return true;
    }

    /**
     * Registers request of type method if there not
     * already is one registered.
     */
    protected final void addPreviousRequest(int method, Message request) {
        Integer key = new Integer(method);
        // The first request registered for a method wins; a second call for the same method is
        // ignored until clearPrevious removes the entry.
        if (!previousRequests.containsKey(key))
            previousRequests.put(key, request);
    }

    /**
     * Registers a response of type "method" in the list of responses of the same type
     * previously received.
     */
    protected final void addPreviousResponse(int method, Message response) {
    	Log.debug("ServiceMethodImpl.addPreviousResponse()");
        Vector responses;
        // The Vector for a method is created on its first response; for example two responses
        // recorded for method 3 make getPreviousResponses(3) return a two-element array.
        if ((responses = (Vector) previousResponses.get(new Integer(method))) == null) {
            responses = new Vector();
            previousResponses.put(new Integer(method), responses);
        }
        responses.addElement(response);
    }

    /**
     * Removes any previous request or response of type method from
     * the lists of previous messages.
     */
    protected final void clearPrevious(int method) {
        // Request and responses are dropped together, so afterwards both getters return null for
        // this method.
        previousRequests.remove(new Integer(method));
        previousResponses.remove(new Integer(method));
    }

    
    /**
     * Returns the same message on every call until a send clears it, so callers can fill it in
     * several steps.
     */
    public Message getNextRequest() {
        if (nextRequest == null)
            nextRequest = MessageImpl.createUnsentMessage(service.getAppConfig());
        return nextRequest;
    }

    public Message getNextResponse() {
        if (nextResponse == null) {
        	nextResponse = MessageImpl.createUnsentMessage(service.getAppConfig());
        }
        return nextResponse;
    }
    
    
    
    /**
     * Only the last SDP set before a send is used, and it is attached to the next message sent,
     * request or response.
     */
    public void addSdp(String sdp){
    	this.sdp = sdp;
    }

    
    public void sendRequest(SipRefreshListener sipRefreshListener) throws IOException {
		// The method of the pending request decides what connection the service creates. The
		// listener is set so responses reach notifyResponse, and a non-null refresh listener is
		// enabled in send just before the message goes out.
		this.connection = service.createConnection(this.localUserId, this.remoteUserId, ((MessageImpl) getNextRequest()).getMethod());
		((SipClientConnection)connection).setListener(this);
		send(connection, true, sipRefreshListener);
	}

    public void sendRequest() throws IOException {
		this.connection = service.createConnection(this.localUserId, this.remoteUserId, ((MessageImpl) getNextRequest()).getMethod());
		((SipClientConnection)connection).setListener(this);
		send(connection, true, null);
	}
    
	public void sendDialogRequest() throws IOException {
		// Without a registered dialog, the dialog is taken from the previous connection, so an
		// earlier send or registerDialog must have happened.
		if (dialog == null)
			dialog = connection.getDialog();
		MessageImpl nextReq = (MessageImpl) getNextRequest();
		this.connection = dialog.getNewClientConnection(nextReq.getMethod());
		((SipClientConnection) this.connection).setHeader("P-Preferred-Identity", this.localUserId);
		((SipClientConnection) this.connection).setListener(this);
		send(connection, true, null);
	}

	/**
	 * Same as sendDialogRequest() but on the given dialog, which is not stored in the dialog
	 * field.
	 */
	public void sendDialogRequest(SipDialog dialog) throws IOException {
		MessageImpl nextReq = (MessageImpl) getNextRequest();
		this.connection = dialog.getNewClientConnection(nextReq.getMethod());
		((SipClientConnection) this.connection).setHeader("P-Preferred-Identity", this.localUserId);
		((SipClientConnection)this.connection).setListener(this);
		send(connection, true, null);
	}
	
	public void sendResponseTo(MessageImpl request) throws IOException {
		// Answers on the server connection the request arrived on, using the status code of
		// nextResponse, which therefore must have been created with getNextResponse and given a
		// status before this call.
		this.connection = request.getConnection();
		((SipServerConnection) connection).initResponse(nextResponse.getStatusCode());
		send(connection, false, null);
	}
	
	/**
     * Copies the headers and body parts of the next request/response onto the connection
     * (adding the pending SDP as a body part) and sends it.
     * 
     * @param isRequest - true if we should send a request, false if we are sending a response.
     * 
     * @throws IOException
     */
	    
	private void send(SipConnection conn, boolean isRequest, SipRefreshListener sipRefreshListener) throws IOException {
		Log.debug("ServiceMethodImpl.send()");

		MessageImpl message = null;
		if (isRequest) 
			message = (MessageImpl) getNextRequest();
		else
			message = (MessageImpl) getNextResponse();

		// If sending a request, we add Accept-Contact headers automatically from the profile
		if (isRequest) {
			AppConfig appConfig = service.getAppConfig();
			CoreServiceConfig serviceConfig = service.getServiceConfig();
			// For requests only, the Accept-Contact values come from the application and service
			// configuration. The first value replaces any existing header, the rest are added
			// after it, and an empty array leaves the message unchanged.
			String acceptContactHeaders[] = AcceptContactHeaderUtil.createAcceptContactHeaders(appConfig, serviceConfig);
			for (int i=0; i<acceptContactHeaders.length; i++) {
				if (i == 0)
					message.setHeaderInternal("Accept-Contact", acceptContactHeaders[i]);
				else
					message.addHeaderInternal("Accept-Contact", acceptContactHeaders[i]);
			}
		}
		
		if (sdp != null) {
			// The SDP becomes an extra body part with type application/sdp and US-ASCII bytes; if
			// the message already has parts, this later yields a multipart body.
			MessageBodyPartImpl bodyPart1 = (MessageBodyPartImpl) message.createBodyPart();
			bodyPart1.setHeader("Content-Type", "application/sdp");
			bodyPart1.setContent(sdp.getBytes("US-ASCII"));
			
		}
		
		MessageImpl msg = message;
		
		// SETUP HEADERS ------------------------------------------------------------------------------------------------------

		SipConnection sipConn = conn;
		
		// set all HEADERS that should be set.
		String headers[] = msg.getAllHeadersToSet();
		// For each header to set, values already on the connection are trimmed first. With three
		// values present, two removals run; the first message value then overwrites what remains
		// and further values are added after it.
		for (int i = 0; i < headers.length; i++) {
			String name = headers[i];
			String values[];
			if ((values = sipConn.getHeaders(name)) != null) {
				if (values.length != 0){ //there are values
					int cnt = values.length-1;
					for (int cntint = 0; cntint < cnt; cntint++) {
						// remove all available headers except one
						removeHeaderIfAllowed(sipConn, name);
					}
				}
			}
			values = msg.getHeadersInternal(name);
			for (int j = 0; j < values.length; j++) {
				String val = values[j];
				if(j == 0) {
					setHeaderIfAllowed(sipConn, name, val);
				}
				else {
					addHeaderIfAllowed(sipConn, name, val);
				}
			}
		}
		
		// add all ADDITIONAL HEADERS that should be added.
		headers = msg.getAllHeadersToAdd();
		// Headers to add are appended after whatever the connection already carries, without
		// removing anything.
		for (int i = 0; i < headers.length; i++) {
			String name = headers[i];
			String values[] = msg.getHeadersInternal(name);
			for (int j = 0; j < values.length; j++) {
				String val = values[j];
				addHeaderIfAllowed(sipConn, name, val);
			}
		}
		
		// special handling of delayed header parameters
		Hashtable delayedHeaderParameters = msg.getDelayedHeaderParameters();
		Enumeration keys = delayedHeaderParameters.keys();
		// Delayed parameters run last so they see the final header values on the connection. Each
		// value is removed and re-added with the parameter text appended, so value "a" with
		// parameter ";x" becomes "a;x". Headers absent from the connection are skipped.
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			String valueToAdd = (String) delayedHeaderParameters.get(name);
			String values[] = sipConn.getHeaders(name);
			if ((values != null) && (values.length != 0)) {
				
				//must update all headers
				for (int k = 0; k < values.length; k++){ //remove every header of this name from the connection
					removeHeaderIfAllowed(sipConn, name);
				}

				//put headers with updated new value
				for (int j = 0; j < values.length; j++) {
					String val = new StringBuffer().append(values[j]).append(valueToAdd).toString();
					if(j == 0) {
						setHeaderIfAllowed(sipConn, name, val);
					}
					else {
						addHeaderIfAllowed(sipConn, name, val);
					}
				}
			}
		}
		
		// SET THE CONTENT / MESSAGEBODY ARRAY PART
		
		//First set all headers, then Content-type
	    msg.prepareForSending();		
		// Body handling follows all header work; a message without body parts gets no
		// Content-Length and no content stream.
		MessageBodyPartImpl[] msgBodyParts = (MessageBodyPartImpl[]) msg.getBodyPartsInternal();
		
		if (msgBodyParts.length >= 1) {
			byte[] data;
			// the single part case
			if (msgBodyParts.length == 1) {
				// A single part's own headers, such as its Content-Type, go directly onto the
				// connection, and its content is sent unchanged.
				Log.debug("ServiceMetodImpl.send(): Preparing single part message");
				MessageBodyPartImpl part = msgBodyParts[0];
				String[] headerNames = part.getAllHeaders();
				for (int j = 0; j < headerNames.length; j++)
					conn.setHeader(headerNames[j], part.getHeader(headerNames[j]));
				data = part.getContent();
			}
			// the multi part case
			else {
				Log.debug("ServiceMetodImpl.send(): Preparing multipart message, parts = " + msgBodyParts.length);
				// The same random boundary must appear in the multipart Content-Type header and in
				// the encoded body, so one value feeds both calls.
				String boundary = MimeCodec.createRandomBoundary();
				conn.setHeader("Content-Type", MimeCodec.createMessageContentType(boundary));
				data = MimeCodec.encodeMessageBodyParts(msgBodyParts, boundary);
			}
			// Content-Length is the byte count of the final body, so 120 encoded bytes give "120".
			// It is set before the content stream is opened so that all headers are in place
			// before the body is written.
			conn.setHeader("Content-Length", Integer.toString(data.length));
			OutputStream os = conn.openContentOutputStream();
			os.write(data);
		}
		
		//  set all sent
		message.markAsSent(conn);

		// SEND THE REQUEST/RESPONSE WITH THE CORRESPONDING SERVICE METHOD
		if (sipRefreshListener != null)
			((SipClientConnection)conn).enableRefresh(sipRefreshListener);
		// The message is marked as sent on this connection, and any refresh is enabled, before
		// send is called.
		conn.send();
		
		if (isRequest)
			Log.debug("ServiceMetod.send(): Request successfully sent:  " + message.getMethod());
		else
			Log.debug("ServiceMetod.send(): Response successfully sent:  " + message.getStatusCode());

		// REMOVE NEXT REQUEST/RESPONSE
		// Cleared only after a successful send, so a failed send can be retried.
		if (isRequest)
			nextRequest = null;
		else
			nextResponse = null;
		
		// remove SDP else in subsequent round new SDP will be appended to this message
		sdp = null;
	}

	/**
	 * Removes a header value, ignoring a SipException with error code 6 and any
	 * IllegalArgumentException from the SIP implementation; other SipExceptions propagate and
	 * abort the send.
	 */
	private static void removeHeaderIfAllowed(SipConnection conn, String header) throws SipException {
        Log.debug("ServiceMethod.removeHeaderIfAllowed() Removing header: " + header);
        try {
            conn.removeHeader(header);
        }
        catch (SipException sipEx) {
            if (sipEx.getErrorCode() == 6) {
                Log.debug("ServiceMethodImpl.removeHeaderIfAllowed() "
                        + "SIP implementation does not allow removing header " + header + ", ignoring.", sipEx);
            }
            else {
                throw sipEx;
            }
        }
        catch (IllegalArgumentException illArgEx) {
            Log.debug("ServiceMethodImpl.removeHeaderIfAllowed() "
                    + "SIP implementation considers header " + header + " illegal, ignoring.", illArgEx);
        }
	}

	/**
	 * Same ignore rules as removeHeaderIfAllowed, applied to adding a value; a refused value is
	 * simply missing from the sent message.
	 */
	private static void addHeaderIfAllowed(SipConnection conn, String header, String value) throws SipException {
        Log.debug("ServiceMethod.addHeaderIfAllowed() Adding header: " + header + " : " + value);
        try {
            conn.addHeader(header, value);
        }
        catch (SipException sipEx) {
            if (sipEx.getErrorCode() == 6) {
                Log.debug("ServiceMethodImpl.addHeaderIfAllowed() "
                        + "SIP implementation does not allow adding header " + header + ", ignoring.", sipEx);
            }
            else {
                throw sipEx;
            }
        }
        catch (IllegalArgumentException illArgEx) {
            Log.debug("ServiceMethodImpl.addHeaderIfAllowed() "
                    + "SIP implementation considers header " + header + " illegal, ignoring.", illArgEx);
        }
	}

	/**
	 * Same ignore rules, applied to replacing the header with a single value.
	 */
	private static void setHeaderIfAllowed(SipConnection conn, String header, String value) throws SipException {
        Log.debug("ServiceMethod.setHeaderIfAllowed() Setting header: " + header + " : " + value);
        try {
            conn.setHeader(header, value);
        }
        catch (SipException sipEx) {
            if (sipEx.getErrorCode() == 6) {
                Log.debug("ServiceMethodImpl.setHeaderIfAllowed() "
                        + "SIP implementation does not allow setting header " + header + ", ignoring.", sipEx);
            }
            else {
                throw sipEx;
            }
        }
        catch (IllegalArgumentException illArgEx) {
            Log.debug("ServiceMethodImpl.setHeaderIfAllowed() "
                    + "SIP implementation considers header " + header + " illegal, ignoring.", illArgEx);
        }
	}

	public String getRemoteUserId(){
		return this.remoteUserId;
	}
	
	/**
	 * Callback of SipClientConnectionListener for responses on the connections this class sends
	 * on; each subclass decides how to handle them.
	 */
	public abstract void notifyResponse(SipClientConnection response);

	public boolean isOriginated() {
		return originated;
	}

	/**
	 * Reads the whole content stream of a connection byte by byte until end of stream. A missing
	 * Content-Length or a value of "0", after trimming spaces, returns an empty array without
	 * opening the stream. Any other value is not parsed and only triggers the read. The stream is
	 * closed even if reading fails.
	 */
	public static byte[] getBodyFromConnection(SipConnection sc) throws IOException {
		Log.debug("ServiceMethodImpl.getBodyFromConnection():");
		String contentLen = sc.getHeader("Content-Length");
		if (contentLen == null) {
            //if no Content-Length is present the body is assumed empty
			Log.warn("ServiceMethodImpl.getBodyFromConnection(): Mandatory Content-Length header missing, assuming no content.");
			return new byte[0];
		}
        if ("0".equals(contentLen.trim())) {
            return new byte[0];
        }
		ByteArrayOutputStream msgContent;
		msgContent = new ByteArrayOutputStream();
		InputStream is = sc.openContentInputStream();
		try {
			int c;
			while ((c = is.read()) != -1)
				msgContent.write(c);
		} finally {
			is.close();
		}

		return msgContent.toByteArray();
	}


	protected final ServiceImpl getService() {
		return this.service;
	}


	protected final boolean isServiceOpen() {
		return this.service.isOpen();
	}
	/**
	 * Stores the dialog for later in-dialog requests and registers the handler with the service
	 * under the dialog's id.
	 */
	public void registerDialog(SipDialog dialog, DialogRequestHandler drl) {
		this.dialog = dialog;
		this.service.registerDialog(dialog.getDialogID(), drl);
	}
	public String getLocalUserId(){
		return this.localUserId;
	}
}
