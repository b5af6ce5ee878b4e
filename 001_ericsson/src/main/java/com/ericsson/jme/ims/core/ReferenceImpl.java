package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.DialogRequestHandler;
import com.ericsson.jme.ims.RequestHandler;
import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;

import java.io.IOException;

import javay.microedition.ims.ServiceClosedException;
import javay.microedition.ims.core.Reference;
import javay.microedition.ims.core.ReferenceListener;
import javay.microedition.ims.core.ServiceMethod;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipServerConnection;

/**
 * A <code>Reference</code> (SIP <code>REFER</code>) can be initiated by the client or by a remote party, either
 * outside or within an existing SIP dialog.
 */
public class ReferenceImpl extends ServiceMethodImpl implements DialogRequestHandler, RequestHandler, Reference {

    /**
     * Holds the CSeq number of the received REFER.
     */
    private String referenceId;

    /** <code>Reference</code> current state (1 initiated, 2 proceeding, 3 referring). */
    private int state;

    /** Refer method. */
    private String referMethod;

    /** The URI to refer to. */
    private String referToUserId;

    /** The SIP dialog. */
    private SipDialog dialog;

    /** The associated session (refer subsequent). */
    private SessionImpl session;

    /** The <code>ReferenceListener</code> application. */
    private ReferenceListener listener;

    /** The <code>true</code> if the reference use the SIP dialog, <code>false</code> otherwise. */
    private boolean usesDialog = false;

    /**
     * Creates a <code>Reference</code> without dialog.
     * 
     * @param service the <code>Service</code>
     * @param localUserId the local user id.
     * @param remoteUserId the remote user id.
     * @param referToUserId the user id to refer to.
     * @param originated whether the request is sent by the client (locally originated) or not.
     * @param method the <code>String</code> refer method.
     */
    public ReferenceImpl(ServiceImpl service, String localUserId, String remoteUserId, String referToUserId,
            boolean originated, String method) {
        super(service, localUserId, "REFER", remoteUserId, originated);
        Log.debug("ReferenceImpl, referenceMethod: " + method);
        // A new reference starts in STATE_INITIATED, the only state in which refer() is
        // allowed.
        state = STATE_INITIATED;

        referMethod = method;
        this.referToUserId = referToUserId;
        // The dialog is learnt later from the first response or the incoming REFER.
        dialog = null;
    }

    /**
     * Creates a <code>Reference</code> within a dialog.
     * 
     * @param service the <code>Service</code>
     * @param dialog the SIP dialog.
     * @param preferredUserId the local user id.
     * @param remotePUI the remote user id.
     * @param referToURI the URI to refer to.
     * @param originated whether the request is sent by the client (locally originated) or not.
     * @param method the <code>String</code> refer method.
     */
    public ReferenceImpl(ServiceImpl service, SipDialog dialog, String preferredUserId, String remotePUI,
            String referToURI, boolean originated, String method) {
        super(service, preferredUserId, "REFER", remotePUI, originated);
        Log.debug("ReferenceImpl, referenceMethod: " + method);
        state = STATE_INITIATED;

        this.dialog = dialog;
        usesDialog = true;
        referMethod = method;
        this.referToUserId = referToURI;
    }

    /**
     * Receives responses to the REFER request and calls the application's callback method.
     */
    public void notifyResponse(SipClientConnection scc) {

        try {
            Log.debug("ReferenceImpl.notifyResponse()");

            scc.receive(0);

            // Remember the dialog
            if (dialog == null) {
                dialog = ((SipConnection) scc).getDialog();
                if (dialog != null) {
                    registerDialog(dialog, this);
                }
            }

            MessageImpl response = MessageImpl.createReceivedMessage(getService().getAppConfig(), scc);
            addPreviousResponse(5, response);

            String method = ((SipConnection) scc).getMethod();
            int status = ((SipConnection) scc).getStatusCode();

            Log.debug("ReferenceImpl.notifyResponse(): Listener set, Method = " + method + ", Status = " + status);

            if (method.equalsIgnoreCase("REFER")) { // REFER
                // Any 2xx moves to STATE_REFERRING; every other final status
                // ends in STATE_TERMINATED with a failure callback. A provisional status waits for the final one.
                if (status < 200) {
                    return;
                }
                if (status >= 200
                        && status < 300) { // 2xx, refer issued.
                    state = STATE_REFERRING;
                    notifyDelivered();
                } else {
                    state = STATE_TERMINATED;
                    notifyDeliveryFailed();
                }
            }

            scc.close();
        } catch (Exception e) {
            Log.error("ReferenceImpl.notifyResponse(), unhandled exception", e);
            try {
                scc.close();
            } catch (IOException ioe) {
                Log.error("ReferenceImpl.notifyResponse(), could not close connection", ioe);
            }
        }
    }

    /**
     * @see javay.microedition.ims.core.Reference#refer()
     */
    public void refer() throws ServiceClosedException {
        Log.debug("ReferenceImpl.refer");

        if (!isServiceOpen()) {
            throw new ServiceClosedException("Service must be Open");
        }
        if (state != STATE_INITIATED) {
            throw new IllegalStateException(
                    "refer() only allowed when in state STATE_INITIATED (state = " + state + ")");
        }

        // The state moves to STATE_PROCEEDING before sending, so a repeated call fails even if sending throws.
        state = STATE_PROCEEDING;

        MessageImpl referRequest = (MessageImpl) getNextRequest();
        referRequest.setMethod("REFER");
        // Example: target sip:b@x and method INVITE give "sip:b@x;method=INVITE".
        referRequest.setHeaderInternal("Refer-To", referToUserId + ";method=" + referMethod);

        try {
            if (usesDialog) {
                sendDialogRequest(dialog);
            } else {
                sendRequest();
            }
            // The request is stored only after a successful send.
            addPreviousRequest(5, referRequest);
        } catch (IOException e) {
            Log.error("ReferenceImpl.refer(): Couldn't set up connection", e);
            state = STATE_TERMINATED;
            notifyDeliveryFailed();
        }
    }

    /**
     * @see javay.microedition.ims.core.Reference#getReferMethod()
     */
    public String getReferMethod() {
        return referMethod;
    }

    /**
     * Accepts this reference and notifies the listener.
     * 
     * @throws ServiceClosedException if the service has been closed.
     * @throws IllegalStateException if Reference state is not STATE_PROCEEDING.
     * @see javay.microedition.ims.core.Reference#accept()
     */
    public void accept() throws ServiceClosedException {
        if (!isServiceOpen()) {
            throw new ServiceClosedException("Service must be Open");
        }
        if (state != STATE_PROCEEDING) {
            throw new IllegalStateException(
                    "accept() only allowed when in state STATE_PROCEEDING (state = " + state + ")");
        }

        state = STATE_REFERRING;
        // The listener check also lives inside notifyDelivered, so this one changes nothing.
        if (listener != null) {
            notifyDelivered();
        }
    }

    /**
     * Rejects this reference with a terminating NOTIFY and notifies the listener.
     * 
     * @throws ServiceClosedException if the service has been closed.
     * @throws IllegalStateException if Reference state is not STATE_PROCEEDING.
     * @see javay.microedition.ims.core.Reference#reject()
     */
    public void reject() throws ServiceClosedException {
        if (!isServiceOpen()) {
            throw new ServiceClosedException("Service must be Open");
        }
        if (state != STATE_PROCEEDING) {
            throw new IllegalStateException(
                    "reject() only allowed when in state STATE_PROCEEDING (state = " + state + ")");
        }
        // A failed NOTIFY is only logged; the reference is still moved to STATE_TERMINATED and reported
        // terminated.
        try {
            doReferenceNotification("terminated;reason=rejected", "SIP/2.0 603 Declined");
        } catch (Exception e) {
            Log.error("ReferenceImpl.processRequest(), unhandled exception", e);
        }
        state = STATE_TERMINATED;
        notifyTerminated();

    }

    /**
     * Receives NOTIFY requests within the dialog and calls the application's callback methods.
     * 
     * @param ssc The <code>SipServerConnection</code>
     */
    public void processDialogRequest(SipServerConnection ssc) {
        try {
            MessageImpl notification = MessageImpl.createReceivedMessage(getService().getAppConfig(), ssc);
            Log.debug("ReferenceImpl.processDialogRequest");

            if (((SipConnection) ssc).getMethod().equals("NOTIFY")) {
                Log.debug("ReferenceImpl.processDialogRequest(): Got NOTIFY");

                // The dialog from each NOTIFY replaces the stored one.
                dialog = ((SipConnection) ssc).getDialog();

                String subStates[] = ((SipConnection) ssc).getHeaders("Subscription-State");
                // A missing Subscription-State header is handled as terminated, so the listener
                // gets both the notification and the termination.
                if (subStates != null && subStates.length > 0 && !subStates[0].startsWith("terminated")) {
                    notifyNotification(notification);
                } else {
                    notifyNotification(notification);
                    state = STATE_TERMINATED;
                    notifyTerminated();
                }
                MessageImpl response = (MessageImpl) this.getNextResponse();
                response.setStatusCode(StatusCode.SC_200_OK);
                // The 200 is sent even if a listener callback failed, since callbacks catch their
                // own exceptions.
                sendResponseTo(notification);

                ssc.close();

                Log.debug("ReferenceImpl.processRequest(): .. returned.");
            }

        } catch (Exception e) {
            Log.error("ReferenceImpl.processDialogRequest(), unhandled exception", e);
            try {
                ssc.close();
            } catch (IOException ioe) {
                Log.error("ReferenceImpl.processDialogRequest(), could not close connection", ioe);
            }
        }
    }

    /**
     * Receives an incoming REFER request, answers it with 202 Accepted, sends the initial NOTIFY and hands the
     * reference to the session or service.
     * 
     * @param ssc The <code>SipServerConnection</code> for the new Request
     */
    public void processRequest(SipServerConnection ssc) {
        try {
            MessageImpl request = MessageImpl.createReceivedMessage(getService().getAppConfig(), ssc);
            String cSeq = ((SipConnection) ssc).getHeader("CSeq");

            Log.debug("ReferenceImpl.processRequest():  CSeq = " + cSeq);
            cSeq = cSeq.trim();
            // The id is the CSeq number before the first space; for "12 REFER" it is "12", and a
            // value with no space is used whole.
            int index = cSeq.indexOf(" ");

            if (index == -1) {
                index = cSeq.length();
            }
            referenceId = cSeq.substring(0, index);

            Log.debug("ReferenceImpl.processRequest():  id = " + referenceId);

            // Requests other than REFER are only closed, with no response.
            if (((SipConnection) ssc).getMethod().equals("REFER")) {
                // Store the REFER and answer it with 202 Accepted
                addPreviousRequest(5, request);
                MessageImpl response = (MessageImpl) this.getNextResponse();
                response.setStatusCode(StatusCode.SC_202_ACCEPTED);

                try {
                    // A failed 202 is logged and processing continues as if it had been sent.
                    sendResponseTo((MessageImpl) getPreviousRequest(5));
                } catch (IOException e) {
                    Log.error("ReferenceImpl.accept(), exception during accept", e);
                    Log.info("ReferenceImpl.accept(), Ignoring exception, pretending the accept succeeded.");
                }

                addPreviousResponse(5, response);

                // Setup Dialog stuff
                if (dialog == null) {
                    dialog = ((SipConnection) ssc).getDialog();

                    if (dialog != null) {
                        registerDialog(dialog, this);
                    }
                }
                // The first NOTIFY reports "100 Trying" with a one-hour subscription, as the refer
                // outcome is not yet known.
                String sipFrag = "SIP/2.0 100 Trying";
                doReferenceNotification("active;expires=3600", sipFrag);

                // In the dialog case, initSendInSession must have set the session first, or this
                // call throws and is only logged.
                if (usesDialog) {
                    // Refer within session
                    session.handleReferRequest(this);
                } else {
                    // Refer outside session
                    getService().handleReferRequest(this);
                }
            }
            ssc.close();
        } catch (Exception e) {
            Log.error("ReferenceImpl.processRequest(), unhandled exception", e);
            try {
                ssc.close();
            } catch (IOException ioe) {
                Log.error("ReferenceImpl.processRequest(), could not close connection", ioe);
            }
        }
    }

    /**
     * @see javay.microedition.ims.core.Reference#setListener(javay.microedition.ims.core.ReferenceListener)
     */
    public void setListener(ReferenceListener listener) {
        this.listener = listener;
    }

    /**
     * Does a reference notification with the given state and sends the given <code>sipFrag</code> body.
     * <p>
     * 
     * @param state the state to set in the NOTIFY
     * @param sipFrag a string to send in the message body.
     * @throws IOException if a connection exception occurs.
     */
    public void doReferenceNotification(String state, String sipFrag) throws IOException {
        Log.debug("ReferenceImpl.doReferenceNotification():  state = " + state);

        // A missing dialog is only logged; the NOTIFY is then built but not sent.
        if (dialog == null) {
            Log.debug("ReferenceImpl.doReferenceNotification():  Dialog is NULL");
        }

        MessageImpl notification = (MessageImpl) getNextRequest();
        notification.setMethod("NOTIFY");
        notification.setHeaderInternal("Subscription-State", state);
        notification.setHeaderInternal("P-Application-Identity", getService().getAppId());

        MessageBodyPartImpl bodyPart = (MessageBodyPartImpl) notification.createBodyPart();
        bodyPart.setHeader("Content-Type", "message/sipfrag");
        // The body uses the platform default charset.
        bodyPart.setContent(sipFrag.getBytes());

        // The NOTIFY is only sent within a dialog
        if (dialog != null) {
            sendDialogRequest(dialog);
        }
    }

    /**
     * @see javay.microedition.ims.core.Reference#getReferToUserId()
     */
    public String getReferToUserId() {
        return referToUserId;
    }

    /**
     * Sets the session in which a refer is handled.
     * 
     * @param session refers using this session
     */
    public void initSendInSession(SessionImpl session) {
        this.session = session;
    }

    /**
     * Connects the given session to this reference.
     * <p>
     * Available in state STATE_REFERRING.
     * 
     * @param serviceMethod the session to connect
     * @throws IllegalStateException if Reference state is not STATE_REFERRING.
     */
    public void connectReferMethod(ServiceMethod serviceMethod) {

        // A session can only be connected once the refer has been issued or accepted (STATE_REFERRING).
        if (state != STATE_REFERRING) {
            throw new IllegalStateException(
                    "connectReferMethod() only allowed when in state STATE_REFERRING (state = " + state + ")");
        }
        if (serviceMethod == null) {
            throw new IllegalArgumentException("serviceMethod is null");
        }

        // The argument must be a SessionImpl; any other ServiceMethod throws ClassCastException.
        SessionImpl session = (SessionImpl) serviceMethod;
        session.initReferral(this, true);
    }

    /**
     * @return the state of this reference
     */
    public int getState() {
        return state;
    }

    /** Sets the Reference state. */
    public void setState(int state) {
        // No range check is made on the new state.
        this.state = state;
    }

    /**
     * Terminates the reference regardless of its current state.
     */
    public void terminateReference() {
        state = STATE_TERMINATED;
        notifyTerminated();
    }

    /** Notifies the reference delivered event. */
    private void notifyDelivered() {
        if (listener != null) {
            try {
                listener.referenceDelivered(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }

    /** Notifies the reference notification */
    private void notifyNotification(MessageImpl request) {
        if (listener != null) {
            try {
                listener.referenceNotify(this, request);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }

    /** Notifies the delivery failure */
    private void notifyDeliveryFailed() {
        if (listener != null) {
            try {
                listener.referenceDeliveryFailed(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }

    /** Notifies the reference termination */
    private void notifyTerminated() {
        if (listener != null) {
            try {
                listener.referenceTerminated(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }
}
