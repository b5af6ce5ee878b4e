/*
 * Carries out a SIP MESSAGE page exchange with a single payload. send builds the request from
 * getNextRequest, attaches the payload as a body part or requires existing parts, sends it and
 * records it. The later response comes in through notifyResponse, which reports status 200 to the
 * listener as delivered and every other status as failed. processRequest handles an incoming page:
 * it keeps the first body part's bytes and type, answers 200 and passes the page to the service.
 * state uses 1 for unsent, 2 for sent and 3 for received.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.RequestHandler;
import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.IOException;

import javay.microedition.ims.ServiceClosedException;
import javay.microedition.ims.core.MessageBodyPart;
import javay.microedition.ims.core.PageMessage;
import javay.microedition.ims.core.PageMessageListener;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipServerConnection;

/**
 * Sends and receives page messages with a single byte-payload content.
 */
public class PageMessageImpl extends ServiceMethodImpl implements RequestHandler, PageMessage {

    /**
     * Moves only forward, from STATE_UNSENT to STATE_SENT in send or from STATE_UNSENT to STATE_RECEIVED in
     * processRequest, so each instance sends at most once.
     */
    private int state = STATE_UNSENT;
    private PageMessageListener listener;
    private String contentType;
    private byte[] content;

    public PageMessageImpl(ServiceImpl service, String publicId, String targetPublicId, boolean isIncoming) {
        super(service, publicId, "MESSAGE", targetPublicId, isIncoming);
    }

    /**
     * Notifies the service method of a response.
     *
     * @param scc The {@code SipClientConnection} that received a response.
     */
    public synchronized void notifyResponse(SipClientConnection scc) {
        boolean reported = false;
        // The outer catch logs every exception, so nothing reaches the caller.
        try {
            Log.debug("PageMessageImpl.notifyResponse"); //$NON-NLS-1$
            scc.receive(0L);
            MessageImpl pagemessageResponse = MessageImpl.createReceivedMessage(getService().getAppConfig(), scc);
            // Only a response whose method is MESSAGE is stored in the history.
            if ("MESSAGE".equals(pagemessageResponse.getMethod())) { //$NON-NLS-1$
                addPreviousResponse(2, pagemessageResponse);
            }
            int statusCode = ((SipConnection)scc).getStatusCode();
            Log.debug("PageMessageImpl.notifyResponse(): Listener set, Status = " + statusCode); //$NON-NLS-1$
            if (statusCode < 200) {
                // Provisional response; the final response is still to come.
                return;
            }
            reported = true;
            if (statusCode == StatusCode.SC_200_OK) {
                if (listener != null) {
                    // A listener exception is logged so that the connection below is still closed.
                    try {
                        listener.pageMessageDelivered(this);
                    } catch (Exception e) {
                        Log.error("Application callback implementation throws exception", e);
                    }
                }
            } else {
                notifyDeliveryFailed();
            }
            scc.close();
        } catch (Exception e) {
            Log.error("PageMessageImpl.notifyResponse(), unhandled exception", e); //$NON-NLS-1$
            if (!reported) {
                notifyDeliveryFailed();
            }
            try {
                scc.close();
            } catch (Exception ce) {
                Log.error("PageMessageImpl.notifyResponse(), close failed", ce); //$NON-NLS-1$
            }
        }
    }

    public void setListener(PageMessageListener listener) {
        Log.debug("PageMessageImpl.setListener()"); //$NON-NLS-1$
        this.listener = listener;
    }

    public void processRequest(SipServerConnection ssc) {
        try {
            Log.debug("PageMessageImpl.processRequest"); //$NON-NLS-1$
            MessageImpl pageMessageRequest = MessageImpl.createReceivedMessage(getService().getAppConfig(), ssc);
            // The previous history entries are cleared before the new request is stored, so only
            // the latest exchange is kept.
            clearPrevious(2);
            addPreviousRequest(2, pageMessageRequest);
            MessageImpl pageMessageResponse = (MessageImpl) getNextResponse();
            MessageBodyPartImpl[] bodyParts;

            bodyParts = (MessageBodyPartImpl[])pageMessageRequest.getBodyPartsInternal();
            // Without body parts, content and contentType keep their earlier values, null on a
            // fresh instance.
            if (bodyParts.length != 0) { // Get the first message body part.
                MessageBodyPartImpl bodyPart = bodyParts[0];
                content = bodyPart.getContent();
                contentType = bodyPart.getHeader("Content-Type");
            }
            if (bodyParts.length > 1) {
                Log.warn("PageMessageImpl.processRequest(): Message contains more than one body part, only the first one will be used."); //$NON-NLS-1$
            }
            state = STATE_RECEIVED;

            // The status must be set before sendResponseTo, which sends the response based on the
            // request.
            pageMessageResponse.setStatusCode(StatusCode.SC_200_OK);
            sendResponseTo(pageMessageRequest);
            addPreviousResponse(2, pageMessageResponse);
            Log.debug("PageMessageImpl.processRequest() Responded 200 OK."); //$NON-NLS-1$

            // Notify event to ServiceImpl
            getService().handlePageMessage(this);
            ssc.close();
        } catch (Exception e) {
            Log.error("PageMessageImpl.processRequest(), unhandled exception", e); //$NON-NLS-1$
            try {
                ssc.close();
            } catch (Exception ce) {
                Log.error("PageMessageImpl.processRequest(), close failed", ce); //$NON-NLS-1$
            }
        }
    }

    public byte[] getContent() {
        return CopyUtil.copy(content);
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized void send(byte[] payload, String payloadType) throws ServiceClosedException {
        Log.debug("PageMessageImpl.send()"); //$NON-NLS-1$
        // The history is cleared before the service and state checks, so a rejected call still
        // discards earlier entries.
        clearPrevious(2);
        if (!isServiceOpen()) {
            throw new ServiceClosedException("Service must be Open"); //$NON-NLS-1$
        }
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("send() only allowed when in state STATE_UNSENT (state = " + state + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        MessageImpl pageMessageRequest = (MessageImpl) getNextRequest();

        pageMessageRequest.setMethod("MESSAGE"); //$NON-NLS-1$
        // With a null payload the type must also be null, and the request must already hold at
        // least one non-SDP part, because getBodyParts hides SDP parts by default.
        if (payload == null) {
            if (payloadType != null) {
                throw new IllegalArgumentException("Content is null and contentType: " + payloadType); //$NON-NLS-1$
            }
            final MessageBodyPart[] bodyParts = pageMessageRequest.getBodyParts();
            if (bodyParts.length == 0) {
                throw new IllegalArgumentException("The message does not have any body"); //$NON-NLS-1$
            }
        } else {
            if (payloadType == null || !ValidatorUtil.isValidMimeType(payloadType)) {
                throw new IllegalArgumentException("Invalid contentType: " + payloadType); //$NON-NLS-1$
            }

            // The payload is copied, so the caller can reuse its array without changing what is
            // sent or returned by getContent.
            this.content = CopyUtil.copy(payload);
            this.contentType = payloadType;

            MessageBodyPartImpl bodyPart = (MessageBodyPartImpl)pageMessageRequest.createBodyPart();
            // Goes through the validating setHeader; the type has already passed isValidMimeType
            // above.
            bodyPart.setHeader("Content-Type", contentType);
            bodyPart.setContent(content);
        }

        try {
            sendRequest();
            addPreviousRequest(2, pageMessageRequest);
        } catch (IOException e) {
            Log.error("PageMessageImpl.send(): send failed", e);
            // The state still moves to STATE_SENT on failure, so the same instance cannot be sent again,
            // and the listener is told through pageMessageDeliveryFailed.
            state = STATE_SENT;
            notifyDeliveryFailed();
            return;
        }
        state = STATE_SENT;
    }

    public int getState() {
        return state;
    }

    /**
     * Exceptions thrown by the application callback are logged, not passed on.
     */
    private void notifyDeliveryFailed() {
        if (listener != null) {
            try {
                listener.pageMessageDeliveryFailed(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }
}
