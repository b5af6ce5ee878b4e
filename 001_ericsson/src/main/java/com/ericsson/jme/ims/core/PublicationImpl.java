package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.IOException;
import java.util.TimerTask;

import javay.microedition.ims.ServiceClosedException;
import javay.microedition.ims.core.Message;
import javay.microedition.ims.core.MessageBodyPart;
import javay.microedition.ims.core.Publication;
import javay.microedition.ims.core.PublicationListener;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;

/**
 * 
 * Publication capability:
 * <ul>
 * <li> Publication of content and unpublication of content</li>
 * <li> Refresh shall be handled automatically</li>
 * </ul>
 * 
 */
public class PublicationImpl extends ServiceMethodImpl implements PeriodicEventListener, Publication {

    private PublicationListener listener;

    /** <code>Publication</code> current state (2 pending, 3 active). */
    private int state = STATE_INACTIVE;

    /** The event package of the publication. */
    private String event;

    /** The content to publish. */
    private byte[] content = null;

    /** The {@code true} value indicates un-publication {@code false} otherwise. */
    private boolean unpublishing = false;

    /** The content-type of the content to publish. */
    private String contentType = null;

    /** The entity-tag to include in next publish SIP request. */
    private String etag = null;

    /** The expiration time to include in the SIP request. */
    private Integer expiration = PlatformIntegrationHandler.getPlatformIntegration().getPublicationExpiration();

    /**
     * Constructs a publication for the given service, users and event.
     * 
     * @param service the <code>Service</code> for this publication.
     * @param fromUserId the local user id
     * @param toUserId the remote user id
     * @param event the event package to publish.
     */
    public PublicationImpl(ServiceImpl service, String fromUserId, String toUserId, String event) {
        super(service, fromUserId, "PUBLISH", toUserId, true);
        this.event = event;
        Log.debug("PublicationImpl(), constructor");
    }

    /**
     * Builds and sends the PUBLISH request.
     * 
     * @param mode 3 to publish or refresh, 4 to remove the publication (Expires: 0, no body).
     */
    private void isValidMethod(int mode) {
        Log.debug("PublicationImpl.doPublication()");
        // The request is taken from the shared next-request message, so headers set here go out
        // with sendRequest.
        MessageImpl message = (MessageImpl) getNextRequest();

        // Attach the stored content, except when unpublishing
        if (contentType != null && content != null && mode != 4) {
            MessageBodyPartImpl bodyPart = (MessageBodyPartImpl) message.createBodyPart();
            if (contentType != null) {
                bodyPart.setHeader("Content-Type", contentType);
            }
            if (content != null) {
                bodyPart.setContent(content);
            }
        }
        // Without a stored entity-tag the request creates a new publication rather than refreshing
        // one.
        if (etag != null) {
            message.setHeaderInternal("SIP-if-Match", etag);
        }
        message.setHeaderInternal("Event", event);
        // Any mode other than 3 or 4 sends no Expires header.
        if (mode == 4) {
            message.setHeaderInternal("Expires", "0");
        } else if (mode == 3) {
            message.setHeaderInternal("Expires", expiration.toString());
        }
        message.setMethod("PUBLISH");
        try {
            // Send out the request

            sendRequest();
            // The request is stored only after a successful send, so a failed send leaves no
            // previous request for this mode.
            addPreviousRequest(mode, message);
        } catch (IOException e) {
            Log.error("PublicationImpl.publish(): send failed", e);
            notifyDeliveryFailed();
            // A send failure always resets the state to STATE_INACTIVE, even when a refresh of an active
            // publication fails.
            state = STATE_INACTIVE;
        }

    }

    public synchronized void notifyResponse(SipClientConnection scc) {
        try {
            Log.debug("PublicationImpl.notifyResponse()");
            scc.receive(0);
            MessageImpl response = MessageImpl.createReceivedMessage(getService().getAppConfig(), scc);
            if ("PUBLISH".equals(response.getMethod())) {
                // Responses are filed under mode 4 or 3 to match the request that unpublish or
                // publish stored.
                if (unpublishing) {
                    addPreviousResponse(4, response);
                } else {
                    addPreviousResponse(3, response);
                }
            }
            int status = ((SipConnection) scc).getStatusCode();
            Log.debug("PublicationImpl.notifyResponse(): Listener set, Status = " + status);
            if (status == StatusCode.SC_200_OK) {
                // Pick up the ETag and check the value of Expire header
                etag = ((SipConnection) scc).getHeader("Sip-Etag");
                if (unpublishing) {
                    state = STATE_INACTIVE;
                    notifyPublicationTerminated();
                } else {
                    state = STATE_ACTIVE;
                    notifyDelivered();
                    // Check which expiration the IMS network has set
                    String expire = ((SipConnection) scc).getHeader("Expires");
                    // set an alarm based on this expire value
                    PeriodicTimerService tts = PeriodicTimerService.getInstance();
                    // The task is keyed by the local user id, which unpublish uses to find and
                    // cancel it.
                    PeriodicTimerTask subAlarmTask = tts.createPeriodicTimerTask(this, this.getLocalUserId());

                    try {
                        // subtract number of seconds before expiration to send a new request
                        int delta = 30;
                        // A missing Expires header gives a null and a NullPointerException, caught
                        // by the outer handler after the listener was already told of delivery.
                        int alarmTime = Integer.parseInt(expire.trim());
                        // Avoid too frequent alarms
                        if (alarmTime < 2 * delta) {
                            Log.error("Expires value to brief, Refresh not activated");
                        } else {
                            int interval = alarmTime - delta;
                            String key = this.getLocalUserId();
                            Log.debug("activatePublicationRefresh interval is " + interval + " key is " + key);
                            tts.shedule(subAlarmTask, interval);
                        }
                    } catch (NumberFormatException e) {
                        Log.error("Error parsing the Expires header", e);
                    }

                }
            } else {
                // A failed refresh keeps an active publication active
                if (state != STATE_ACTIVE) {
                    state = STATE_INACTIVE;
                }
                notifyDeliveryFailed();
            }
        } catch (Exception e) {
            Log.error("PublicationImpl.notifyResponse(), unhandled exception", e);
            // A response that could not be handled ends the pending request as failed.
            if (state == STATE_PENDING) {
                state = STATE_INACTIVE;
                notifyDeliveryFailed();
            }
        } finally {
            try {
                scc.close();
            } catch (Exception e) {
                Log.error("PublicationImpl.notifyResponse(), close failed", e);
            }
        }
    }

    /**
     * @see javay.microedition.ims.core.Publication#getEvent()
     */
    public String getEvent() {
        Log.debug("PublicationImpl.getEvent(): event =" + event);
        return event;
    }

    /**
     * @see javay.microedition.ims.core.Publication#getState()
     */
    public int getState() {
        Log.debug("PublicationImpl.getState(), " + state);
        return state;
    }

    /**
     * @see javay.microedition.ims.core.Publication#publish(byte[], String)
     */
    public synchronized void publish(byte[] state, String contentType) throws ServiceClosedException {
        // Remove the previous publish request
        clearPrevious(3);
        Log.debug("PublicationImpl.publish()");
        if (!isServiceOpen()) {
            throw new ServiceClosedException("Service must be Open");
        }
        if (this.state == STATE_PENDING) {
            throw new IllegalStateException(
                    "publish() not allowed when in state STATE_PENDING");
        }

        // Content and content type must both be given or both be omitted
        if ((state == null) ^ (contentType == null)) {
            throw new IllegalArgumentException("Only one parameter is valid");
        }

        // get the associated service Message
        if (contentType == null && state == null) {
            Message message = getNextRequest();
            MessageBodyPart[] bodyParts = message.getBodyParts();
            // With no arguments, the body must already be on the next request.
            if (bodyParts.length == 0) {
                throw new IllegalArgumentException("The message does not have any body");
            }
        }
        if (contentType != null && !ValidatorUtil.isValidMimeType(contentType)) {
            throw new IllegalArgumentException("Invalid contentType: " + contentType);

        }
        this.contentType = contentType;
        // The content is copied so later changes to the caller's array do not alter refreshes.
        this.content = CopyUtil.copy(state);
        unpublishing = false;
        // The state becomes pending before the send, so a failed send can reset it to STATE_INACTIVE.
        this.state = STATE_PENDING;
        isValidMethod(3);
    }

    /**
     * @see javay.microedition.ims.core.Publication#setListener(PublicationListener)
     */
    public void setListener(PublicationListener listener) {
        this.listener = listener;
    }

    /**
     * @see javay.microedition.ims.core.Publication#unpublish()
     */
    public synchronized void unpublish() throws ServiceClosedException {
        // remove previous alarm
        PeriodicTimerService tts = PeriodicTimerService.getInstance();
        String key = this.getLocalUserId();
        Log.debug("deActivatePublicationRefresh interval is interval");
        // The refresh alarm is cancelled before the state checks, so it stops even when unpublish
        // then throws.
        TimerTask subAlarmTask = tts.removeTimerTask(key);
        if (subAlarmTask != null) {
            subAlarmTask.cancel();
        }

        // Remove the previous unpublish request
        clearPrevious(4);
        if (!isServiceOpen()) {
            throw new ServiceClosedException("Service must be Open");
        }
        // Only an active publication can be removed; pending ones must wait for their response.
        if (state == STATE_ACTIVE) {
            unpublishing = true;
            state = STATE_PENDING;
            isValidMethod(4);
            // Content is cleared after sending, so a later publish needs new content or a prepared
            // body.
            content = null;
            contentType = null;
        } else {
            throw new IllegalStateException(
                    "unpublish() only allowed when in state STATE_ACTIVE (state = "
                            + state + ")");
        }
    }

    /**
     * Notifies the listener set by the user about delivery failure.
     */
    private void notifyDeliveryFailed() {
        if (listener != null) {
            try {
                listener.publicationDeliveryFailed(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }

    /**
     * This method is called when the alarm triggers and does a publish refresh.
     * 
     * @param task
     * @see PeriodicEventListener#timeOutEvent(PeriodicTimerTask)
     */
    public synchronized void timeOutEvent(PeriodicTimerTask task) {
        // A refresh is skipped while a request is pending or the service is closed.
        if (isServiceOpen() && state != STATE_PENDING) {
            try {
                // Remove the previous publish request
                clearPrevious(3);
                // No content on refresh
                this.contentType = null;
                this.content = null;
                // Send a new PUBLISH request
                this.state = STATE_PENDING;
                this.isValidMethod(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Notifies the delivered event. */
    private void notifyDelivered() {
        if (listener != null) {
            try {
                listener.publicationDelivered(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }

    /** Notifies the terminated event. */
    private void notifyPublicationTerminated() {
        if (listener != null) {
            try {
                listener.publicationTerminated(this);
            } catch (Exception e) {
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }
}
