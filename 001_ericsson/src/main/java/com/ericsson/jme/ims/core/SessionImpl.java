/*
 * Runs one SIP INVITE session: it offers media with start(), answers a received offer with
 * accept() or reject(), renegotiates with update(), and ends the session with terminate().
 * Incoming traffic arrives through processRequest (INVITE, CANCEL), processDialogRequest
 * (re-INVITE, ACK, BYE, REFER, NOTIFY) and notifyResponse (responses to INVITE, BYE, CANCEL). Each
 * path changes the shared state field and the media in mediaList, then reports the outcome to the
 * SessionListener. SDP bodies are built from mediaList in list order, and received answers or
 * offers are matched to media by position. Most methods are synchronized on the session. The
 * notifyAll calls wake threads waiting on this object's monitor.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.DialogRequestHandler;
import com.ericsson.jme.ims.RequestHandler;
import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.core.media.MediaDescriptorImpl;
import com.ericsson.jme.ims.core.media.MediaImpl;
import com.ericsson.jme.ims.core.media.MediaProposalImpl;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;
import com.ericsson.jme.ims.util.ValidatorUtil;
import com.ericsson.jme.ims.util.sdp.SDPParseException;
import com.ericsson.jme.ims.util.sdp.SDPParser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javay.microedition.ims.ImsException;
import javay.microedition.ims.core.Capabilities;
import javay.microedition.ims.core.Reference;
import javay.microedition.ims.core.Session;
import javay.microedition.ims.core.SessionDescriptor;
import javay.microedition.ims.core.SessionListener;
import javay.microedition.ims.core.media.Media;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipException;
import javay.microedition.sip.SipHeader;
import javay.microedition.sip.SipServerConnection;

/**
 * Serves as the handler for out-of-dialog requests, the handler for requests inside its dialog,
 * and the listener for its own client transactions, so every callback for one session goes through
 * this object's monitor.
 */
public class SessionImpl extends ServiceMethodImpl implements 
        DialogRequestHandler, RequestHandler, Session {

    /**
     * The constructor overwrites this value from the originated flag. After that, only the public
     * operations, the response and request handlers, and the static setState helper change it.
     */
    private int state = STATE_INITIATED;
    /**
     * May stay null. Every notify method checks for null before calling it, so a session without a
     * listener runs silently.
     */
    private SessionListener listener;
    /**
     * Taken from the first response or server connection that carries a dialog. When
     * notifyResponse or updateDialog sets it, the dialog is also registered so that in-dialog
     * requests reach processDialogRequest.
     */
    private SipDialog dialog;
    /**
     * Holds the local session-level SDP. handleInvite replaces it with a descriptor parsed from
     * each received offer, so lip-sync groups and the version come from the remote side after that
     * point.
     */
    private SessionDescriptorImpl sessionDescriptor;
    /**
     * Set by createReference, initReferral or processReferRequest. forwardNotify passes received
     * NOTIFY requests to it, and notifyReferenceProgress reports INVITE progress through it.
     */
    private ReferenceImpl reference;
    /**
     * Ensures sessionAlerting fires at most once per session, even when several 180 responses
     * arrive.
     */
    private boolean alertingNotified;
    private boolean originated = false; // Session originated by ourselves
    /**
     * terminate() also reads this flag in STATE_RENEGOTIATING to decide between cancelling our own
     * re-INVITE and rejecting the peer's.
     */
    private boolean updatePending = false; // Update transaction started
    /**
     * When true and a reference exists, each INVITE response is reported as a progress event on
     * that reference. The flag is cleared on the first final response.
     */
    private boolean automaticReferEvents;
    /**
     * Passed to every session and media descriptor created here. The constructor falls back to the
     * loopback address when none is known.
     */
    private String localHostAddress;

    /**
     * The order is significant: the offer, update and answer SDPs list media in this order, and
     * handleInviteMediaAnswer and handleInvite map m-lines back to media by position.
     */
    private Vector mediaList = new Vector();
    
    // Keeps all SDP that was sent or received when accepting the session
    private Vector answeredMediaSdps = new Vector();
    
    // Keeps the media SDPs offered by the remote end, pending an answer
    private Vector offeredMediaSdps = null;
    
    /**
     * Set by every in-dialog ACK and never cleared in this class. The terminate helpers read it
     * through isAckReceived.
     */
    private boolean ackReceived = false;
    /**
     * Cleared by start() and update(), and set when a 180 arrives. The terminate helpers read it
     * through isProvisionalReceived.
     */
    private boolean provisionalResponseReceived = false;
    /**
     * These two flags are written only through the static setTerminating and setAckPending
     * helpers.
     */
    private boolean terminating;
    private boolean ackPending;

    public SessionImpl(ServiceImpl service, String localUserId,
            String toUserId, boolean originated) {
        // The superclass is told this object uses the INVITE method, together with the local and
        // remote user ids and the direction.
        super(service, localUserId, "INVITE", toUserId, originated);
        
        this.originated = originated;
        // The local host address must be known before any descriptor is built, so a closed
        // connection notifier makes construction fail with a RuntimeException instead of producing
        // a half-built session.
        try {
            this.localHostAddress = getService().getLocalHostAddr();
        } catch (IOException ex2) {
            String message = "SessionImpl.SessionImpl(): SipConnectionNotifier is closed, " +
                "this should never happen.";
            Log.error(message, ex2);
            throw new RuntimeException(message);
        }
        // With no address reported, descriptors still get a syntactically valid connection address
        // by using the loopback address.
        if (this.localHostAddress == null) {
            this.localHostAddress = "127.0.0.1";
        }
        // Built after the address is settled, because the session descriptor embeds it.
        // handleInvite later replaces this descriptor for incoming offers.
        this.sessionDescriptor = new SessionDescriptorImpl(this,
                getLocalUserId(), this.localHostAddress);
        // A session we originate waits in STATE_INITIATED for media and start(). An incoming
        // session already holds the remote offer, so it begins in STATE_NEGOTIATING, ready for
        // accept() or reject().
        if (originated) {
            state = STATE_INITIATED;
        } else {
            state = STATE_NEGOTIATING;
        }
    }

    /**
     * @see javay.microedition.ims.core.Session#setListener
     */
    public synchronized void setListener(SessionListener listener) {
        // Setting null silences all later notifications, because each notify method skips a
        // missing listener.
        this.listener = listener;
    }

    /**
     * @see javay.microedition.ims.core.Session#start
     */
    public synchronized void start() throws ImsException {
        // Steps before any send: clear slot 6 (used here for the initial INVITE exchange), check
        // state and media, move to STATE_NEGOTIATING, then build the offer. A send failure
        // terminates the session and reports start failure; success moves offered media to
        // pending.
        Log.debug("SessionImpl.start(), state =  " + sessionStateToSring(state));
        
        // Runs before the state check, so even a start() call that throws discards the messages
        // stored in slot 6.
        clearPrevious(6);
        
        // Ensure we are in correct state
        if (state != STATE_INITIATED) {
            // A second start() call, or a start() on an incoming session, fails here because those
            // sessions are no longer in STATE_INITIATED.
            throw new IllegalStateException(
                    "SessionImpl.start(), "
                            + "state must be STATE_INITIATED"
                            + ", state: " + sessionStateToSring(state));
        }

        // Ensure all Medias are initiated
        for (int i = 0; i < mediaList.size(); i++) {
            // Every media must be initiated. The emptiness check comes after this loop, and on an
            // empty list the loop does nothing, so an empty session reaches the ImsException that
            // follows.
            MediaImpl localMedia = (MediaImpl) mediaList.elementAt(i);
            if (!localMedia.isInitiated()) {
                throw new ImsException("SessionImpl.start(), a Media in the"
                        + " Session is not initiated correctly");
            }
        }

        // Ensure that the Session is not empty of Media
        if (mediaList.isEmpty()) {
            // A session can only be started with at least one media, because the offer would
            // otherwise carry only session-level SDP.
            throw new ImsException("Session containes no media");
        }

        // Change state
        state = STATE_NEGOTIATING;
        
        // No provisional response received yet
        provisionalResponseReceived = false;

        // Create INVITE and set up body
        MessageImpl inviteRequest = (MessageImpl) getNextRequest();
        // Request first, then id tags, then SDP: the tags are assigned before buildOfferSdp so
        // that every descriptor writes its tag and the lip-sync groups are present in the body.
        inviteRequest.setMethod("INVITE");
        // Only media in Media.STATE_INACTIVE get tags. For example, one media with two descriptors
        // and no tags in use gets "1" and "2", plus a lip-sync group of both.
        assignMediaIdTags();
        // The body contains session SDP plus the descriptors of media still in
        // Media.STATE_INACTIVE. Media in other states contributes nothing to this first offer.
        String sdp = buildOfferSdp();
        // Attaches the built SDP to the outgoing message before sendRequest.
        addSdp(sdp);

        try {
            // Media is only moved from Media.STATE_INACTIVE to Media.STATE_PENDING after a
            // successful send. A failed send leaves all media terminated instead.
            sendRequest();
            // Save the request to INVITE as previous
            addPreviousRequest(6, inviteRequest);
        } catch (IOException ex) {
            // On a failed send no media has been moved to pending yet. Every media is marked
            // deleted and post-processed, and the listener gets sessionStartFailed instead of an
            // exception.
            Log.error("SessionImpl.start(): send failed", ex);

            // Return sessionStartFailed() to the user
            state = STATE_TERMINATED;
            // Make sure all Medias are terminated
            terminateAllMedia();
            // Notify
            notifyStartFailed();
            // Returns without calling activatePendingMedia, so no media is left pending after the
            // failure.
            return;
        }
        // Activate all media which is pending
        activatePendingMedia();
        // State NEGOTIATING
    }

    /**
     * @see javay.microedition.ims.core.Session#accept
     */
    public synchronized void accept() {
        // The answer SDP reflects the offer already stored by handleInvite. The 200 OK goes back
        // on the INVITE kept in slot 6 for a first offer, or slot 7 for a re-INVITE. The session
        // then waits for the ACK.
        Log.debug("SessionImpl.accept(), in-state: " + sessionStateToSring(state));
        // Any other state throws before an SDP is built, so calling accept() twice fails on the
        // second call.
        if (state != STATE_NEGOTIATING && state != STATE_RENEGOTIATING) {
            throw new IllegalStateException(
                            "SessionImpl.accept(), "
                                    + "state must be STATE_NEGOTIATING or STATE_RENEGOTIATING"
                                    + ", state: " + sessionStateToSring(state));
        }

        // Build body to include
        String sdp = buildAnswerSdp();
        
        // Add the sdp to our outgoing message
        addSdp(sdp);
        
        // buildAnswerSdp has already committed proposals and deletions into the media, so both
        // branches below send a body that matches the new media state.
        if ( state == STATE_NEGOTIATING) {
            // Create 200 OK to INVITE
            MessageImpl inviteResponse = (MessageImpl) getNextResponse();
            // After this 200 OK the session sits in STATE_ESTABLISHING until handleAck sees the
            // ACK, starts pending media and reports sessionStarted.
            inviteResponse.setStatusCode(StatusCode.SC_200_OK);

            // Send response to INVITE
            try {
                // Slot 6 holds the INVITE stored by handleInviteRequest. The response built just
                // above is sent as the reply to it.
                MessageImpl request = (MessageImpl) getPreviousRequest(6);
                sendResponseTo(request);
                // Save the previous response
                addPreviousResponse(6, inviteResponse);
            } catch (IOException ex) {
                // A failed 200 OK ends the session: all media are terminated and
                // sessionStartFailed is reported, matching a failed outgoing start.
                Log.warn("Couldn't send 200 OK", ex);

                // Terminate session
                state = STATE_TERMINATED;
                // Make sure all Medias are terminated
                terminateAllMedia();
                // Notify
                notifyStartFailed();
                return;
            }
            // State ESTABLISING
            state = STATE_ESTABLISHING;
        } else if (state == STATE_RENEGOTIATING) {
            // Create 200 OK
            MessageImpl reInviteResponse = (MessageImpl) getNextResponse();
            // This 200 OK answers a re-INVITE. The session moves to STATE_REESTABLISHING and
            // handleAck later reports sessionUpdated.
            reInviteResponse.setStatusCode(StatusCode.SC_200_OK);

            // Send response
            try {
                // Slot 7 holds the re-INVITE stored by handleReInviteRequest.
                MessageImpl request = (MessageImpl) getPreviousRequest(7);
                sendResponseTo(request);
                // Save the previous response
                addPreviousResponse(7, reInviteResponse);
            } catch (IOException ex) {
                // The state is set to STATE_ESTABLISHED first because restore() throws
                // IllegalStateException in any other state. Pending media are then dropped or
                // reset and the listener hears sessionUpdateFailed.
                Log.warn("Couldn't send 200 OK", ex);
                
                // State UPDTATING END
                state = STATE_ESTABLISHED;
                
                // Restore Media in Session to a valid state
                restore();
                // Notify 
                notifyUpdateFailed();
                return;
            }
            // State UPDATING END
            state = STATE_REESTABLISHING;
        }
        
        // The accepted offer becomes the baseline. On a later re-INVITE, handleInvite compares
        // each offered m-line string with this list and only updates media whose SDP text changed.
        answeredMediaSdps = offeredMediaSdps;
        // Cleared so that a later reject() or offer cannot see the offer that was just answered.
        offeredMediaSdps = null;
        // The state logged here is STATE_ESTABLISHING or STATE_REESTABLISHING after a successful
        // send.
        Log.debug("SessionImpl.accept(), out-state: " + sessionStateToSring(state));
    }
    
    /**
     * @see javay.microedition.ims.core.Session#reject
     */
    public synchronized void reject() {
        // A first offer gets 486 and the session ends with sessionStartFailed. A re-INVITE gets
        // 486, pending media are aborted, and the session stays established with
        // sessionUpdateFailed.
        Log.debug("SessionImpl.reject()");
        
        // Ensure we are in correct state
        if (state != STATE_NEGOTIATING && state != STATE_RENEGOTIATING) {
            // Same state rule as accept(): only a received offer can be rejected.
            throw new IllegalStateException(
                    "Session.reject(), "
                            + "state must be STATE_NEGOTIATING or STATE_RENEGOTIATING"
                            + ", state: " + sessionStateToSring(state));
        }
        
        // Dropping the offer keeps answeredMediaSdps as the last agreed baseline for comparing
        // later offers.
        offeredMediaSdps = null;
        Log.debug("Cleared offered media SDPs");

        // The session is terminated and its media post-processed before the 486 is sent, so a send
        // failure leaves the same local outcome and only the notification differs.
        if (state == STATE_NEGOTIATING) {
            // State TERMINATED
            state = STATE_TERMINATED;

            // Make sure all pending media is terminated
            terminateAllMedia();

            // Create response
            MessageImpl inviteResponse = (MessageImpl) getNextResponse();
            // 486 Busy Here is the rejection code used for both initial offers and re-INVITEs in
            // this class.
            inviteResponse.setStatusCode(StatusCode.SC_486_BUSY_HERE);

            // Send response
            try {
                MessageImpl request = (MessageImpl) getPreviousRequest(6);
                sendResponseTo(request);
                // Store successfully sent response as Previous Response
                addPreviousResponse(6, inviteResponse);
                // The transaction is final after the 486, so its connection is closed here. The
                // accept() path does not close its connection, because an ACK is still expected
                // there.
                closeConnection(inviteResponse);
            } catch (IOException ex) {
                // If the 486 could not be sent, the listener gets sessionTerminated instead of
                // sessionStartFailed.
                Log.warn("Couldn't send 486 BUSY HERE", ex);
                
                // State TERMINATED
                state = STATE_TERMINATED;
                
                // Make sure media is terminated
                terminateAllMedia();
                // Notify 
                notifyTerminated();
                return;
            }
            // Notify
            notifyStartFailed();
        } else if (state == STATE_RENEGOTIATING) {
            // State ESTABLISHED
            state = STATE_ESTABLISHED;

            // Abort any media which is pending activation
            abortPendingMedia();
            
            // Create response
            MessageImpl reInviteResponse = (MessageImpl) getNextResponse();
            // Media the offer created in Media.STATE_PENDING were moved to Media.STATE_DELETED
            // just above, before the rejection goes out.
            reInviteResponse.setStatusCode(StatusCode.SC_486_BUSY_HERE);

            // Send response
            try {
                // Slot 7 holds the rejected re-INVITE, and the 486 is sent as the reply to it.
                MessageImpl request = (MessageImpl) getPreviousRequest(7);
                sendResponseTo(request);
                // Save the successfully sent response as Previous Response
                addPreviousResponse(7, reInviteResponse);
                closeConnection(reInviteResponse);
            } catch (IOException ex) {
                // After abortPendingMedia, restore() finds the offered media in
                // Media.STATE_DELETED and drops them from mediaList. Active media lose any
                // proposal from the offer.
                Log.warn("Couldn't send 486 BUSY HERE", ex);
                // State ESTABLISHED
                state = STATE_ESTABLISHED;
                // Restore Media in Session to a valid state
                restore();
                // Notify 
                notifyUpdateFailed();
                return;
            }
            // On a successful send the listener also hears sessionUpdateFailed, because from its
            // view the update did not happen.
            notifyUpdateFailed();
        }
    }

    /**
     * Sets every media in Media.STATE_PENDING to Media.STATE_DELETED. Other media keep their state.
     */
    private void abortPendingMedia() {
        // Used when a re-INVITE is rejected, and by the terminate helpers through the static
        // wrapper.
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl current = (MediaImpl)mediaList.elementAt(i);
            if ( current.getState() == Media.STATE_PENDING) {
                current.setState(Media.STATE_DELETED);
            }
        }
    }

    /**
     * @see javay.microedition.ims.core.Session#update
     */
    public synchronized void update() throws ImsException {
        // Checks the session and its media, moves to STATE_RENEGOTIATING, tags new media, raises
        // the SDP version, and sends a re-INVITE in the dialog. A send failure returns to
        // STATE_ESTABLISHED with sessionUpdateFailed. Success moves new media to pending until the
        // 200 OK arrives.
        Log.debug("SessionImpl.update(): in-state = " + sessionStateToSring(state));
        // Slot 7 is cleared even when a check below throws, just as start() clears slot 6.
        clearPrevious(7);
        
        // Ensure in correct state
        if (state != STATE_ESTABLISHED) {
            // Updates are allowed only on an established session. During a negotiation of either
            // kind this throws.
            throw new IllegalStateException(
                    "SessionImpl.update(), "
                            + "state must be STATE_ESTABLISHED"
                            + ", state: " + sessionStateToSring(state));
        }

        // Ensure there is a pending update in the Session
        if (!hasPendingUpdate()) {
            // hasPendingUpdate reports new media in Media.STATE_INACTIVE, or active media marked
            // modified or removed. With none of these there is nothing to offer.
            throw new IllegalStateException("SessionImpl.update(), session"
                    + " has no pending updates");
        }
        // Ensure all pending media can be initiated
        // and count how many medias are removed
        int nbrOfRemovedMedias = 0;
        // Checks that every media is initiated and counts the active media marked for removal.
        // Both happen before any state change, so a throw here leaves the session untouched.
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl tempMedia = (MediaImpl) mediaList.elementAt(i);
            if (!tempMedia.isInitiated()) {
                // An uninitiated media aborts the update with ImsException before anything is
                // sent.
                throw new ImsException("SessionImpl.start(), a Media in the"
                        + " Session is not initiated correctly");
            }
            // Only active media marked Media.UPDATE_REMOVED counts as removed. Media in other
            // states is not counted.
            if (tempMedia.getState() == Media.STATE_ACTIVE 
                    && tempMedia.getUpdateState() == Media.UPDATE_REMOVED) {
                nbrOfRemovedMedias++;
            }
        }
        // Check that the last media of a session is not removed.
        if (mediaList.size() == nbrOfRemovedMedias) {
            // Example: two media, both active and marked removed, gives 2 == 2 and throws. One
            // such media plus a new inactive media gives 2 != 1 and passes.
            throw new ImsException("Session contains no media");
        }

        // No provisional response received yet
        provisionalResponseReceived = false;

        // Change state
        state = STATE_RENEGOTIATING;
        // Records that this side started the renegotiation. terminate() uses it, and the INVITE
        // response handler clears it on a final answer.
        updatePending = true;
        
        // Assign id tags to new media
        assignMediaIdTags();
        
        // Increase the version
        sessionDescriptor.increaseSessionVersion();
        
        // Built after the version bump, so the session line carries the increased version.
        String sdp = buildUpdateSdp();
        Log.debug("SessionImpl.update() Outgoing SDP: " + sdp);
        addSdp(sdp);
        // A fresh request is taken and marked as INVITE. Because the dialog exists,
        // sendDialogRequest sends it as a re-INVITE.
        MessageImpl reInviteRequest = (MessageImpl) getNextRequest();
        reInviteRequest.setMethod("INVITE");

        // Send re-invite
        try {
            // Only after a successful send is the request stored in slot 7. handleInviteResponse
            // later stores the 200 OK or error in the same slot.
            sendDialogRequest();
            // Save re-invite as previous re-invite
            addPreviousRequest(7, reInviteRequest);
        } catch (IOException ex) {
            // On failure the media flags set for this update stay as they were; only the session
            // state and updatePending are rolled back before the listener hears the failure.
            Log.error("SessionImpl.update(), update failed", ex);
            Log.info("SessionImpl.update(), pretending the other end rejected the update");
            // State UPDATING ERROR
            state = STATE_ESTABLISHED;
            // Cleared so that terminate() does not try to cancel a re-INVITE that was never sent.
            updatePending = false;
            notifyUpdateFailed();
            return;
        }
        //Activate all Media which is pending.
        activatePendingMedia();
        // New media are now in Media.STATE_PENDING. preprocessOfferedMedia moves them to
        // Media.STATE_ACTIVE when the 200 OK answer is accepted.
        Log.debug("SessionImpl.update(): Sent RE-INVITE");
        // State RENEGOTIATING
    }

    /**
     * Writes the session-level SDP first, then each descriptor of each media in
     * Media.STATE_INACTIVE in list order. The answer handler relies on that order, so descriptor
     * order inside a media matters too.
     */
    private String buildOfferSdp() {
        StringBuffer sdp = new StringBuffer();
        // Session-level lines, including lip-sync groups from assignMediaIdTags, come before all
        // media lines.
        sdp.append(sessionDescriptor.createSdp());
        // If there are any media descriptors to add, add them.
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl localMedia = (MediaImpl) mediaList.elementAt(i);
            // Only media in Media.STATE_INACTIVE is offered in the first INVITE. Media in other
            // states adds nothing to the body.
            if (localMedia.getState() == Media.STATE_INACTIVE) {
                MediaDescriptorImpl[] mediaDescriptors = ((MediaDescriptorImpl[]) localMedia
                        .getMediaDescriptors());
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    MediaDescriptorImpl mediaDescriptor = mediaDescriptors[j];
                    sdp.append(mediaDescriptor.createSdp());
                }
            }
        }
        // With no inactive media, the result is session-level SDP alone. start() rules out an
        // empty media list before building it.
        return sdp.toString();
    }

    /**
     * Writes the session SDP and then one or more m-lines per media according to its state and
     * update state. Inactive media offers its descriptors as new, deleted media repeats them,
     * unchanged active media gets a connection:existing attribute, modified media sends its
     * proposal, and removed media sends copies with port zero.
     */
    private String buildUpdateSdp() {
        StringBuffer sdp = new StringBuffer();
        // The session descriptor was given a higher version by update() just before this call.
        sdp.append(sessionDescriptor.createSdp());
        // If there are any media descriptors to add, add them.
        for (int i = 0; i < mediaList.size(); i++) {
            // Each branch below is chosen by the pair of media state and update state. Media in
            // Media.STATE_PENDING matches none of them.
            MediaImpl tempMedia = (MediaImpl) mediaList.elementAt(i);
            // Every media must write its descriptors here, or positions in the answer will not line
            // up. Media in Media.STATE_PENDING, or in Media.STATE_ACTIVE with any other update
            // state, writes none.
            if (tempMedia.getState() == Media.STATE_INACTIVE) {
                // A New Media
                MediaDescriptorImpl[] mediaDescriptors = (MediaDescriptorImpl[]) tempMedia
                        .getMediaDescriptors();
                // New media offered for the first time, with the id tags just assigned by
                // update().
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    MediaDescriptorImpl temp = mediaDescriptors[j];
                    sdp.append(temp.createSdp());
                }
            } else if (tempMedia.getState() == Media.STATE_DELETED) {
                // This media should be deactivated
                MediaDescriptorImpl[] mediaDescriptors = (MediaDescriptorImpl[]) tempMedia
                        .getMediaDescriptors();
                // Deleted media is written with its current descriptors, keeping the same number
                // of m-lines as before.
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    MediaDescriptorImpl temp = mediaDescriptors[j];
                    sdp.append(temp.createSdp());
                }
            } else if (tempMedia.getState() == Media.STATE_ACTIVE
                    && tempMedia.getUpdateState() 
                    == Media.UPDATE_UNCHANGED) {
                MediaDescriptorImpl[] mediaDescriptors = (MediaDescriptorImpl[]) tempMedia
                        .getMediaDescriptors();
                // The unchanged media is advertised again without changes to its parameters.
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    MediaDescriptorImpl temp = mediaDescriptors[j];
                    // "Modify connection" parameter of SDP
                    temp.removeAttributeInternal("connection:new");
                    temp.addAttributeInternal("connection:existing");
                    sdp.append(temp.createSdp());
                }

            } else if (tempMedia.getState() == Media.STATE_ACTIVE
                    && tempMedia.getUpdateState() == Media.UPDATE_MODIFIED) {
                // A modified media offers the descriptors of its pending proposal. Its current
                // descriptors are replaced only when the answer accepts them.
                MediaDescriptorImpl[] mediaDescriptors = (MediaDescriptorImpl[]) tempMedia
                        .getProposal().getMediaDescriptors();
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    MediaDescriptorImpl temp = mediaDescriptors[j];
                    sdp.append(temp.createSdp());
                }
            
            } else if (tempMedia.getState() == Media.STATE_ACTIVE
                    && tempMedia.getUpdateState() 
                    == Media.UPDATE_REMOVED) {
                MediaDescriptorImpl[] mediaDescriptors 
                        = (MediaDescriptorImpl[]) tempMedia
                                .getMediaDescriptors();
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    MediaDescriptorImpl temp = mediaDescriptors[j];
                    // A copy is used so that the media's own descriptors keep their real port.
                    // Until the answer confirms the removal, the media still runs on them.
                    temp = temp.createCopy();
                    // In SDP offer/answer a port of zero rejects or removes that media stream, so
                    // the peer reads this m-line as a removal request.
                    temp.setPort(0);
                    sdp.append(temp.createSdp());
                }
            }
        }
        return sdp.toString();
    }

    /**
     * Builds the SDP answer to a received offer and applies the offer's effects to the media at
     * the same time. Called only from accept(), so the media changes here are committed only when
     * the user accepts.
     */
    private String buildAnswerSdp() {
        StringBuffer sdpAnswer = new StringBuffer();

        // The session descriptor here is the one handleInvite built from the offer, so the answer
        // reuses its session-level data.
        sdpAnswer.append(sessionDescriptor.createSdp());
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl currentMedia = (MediaImpl) mediaList.elementAt(i);
            // Pending proposals are committed into the media before the answer is written. Media
            // marked for removal gets zero ports and Media.STATE_DELETED. The loop below then
            // writes the current descriptors of every media, so the answer keeps the offer's media
            // order.
            if (currentMedia.getState() == Media.STATE_ACTIVE &&
                    currentMedia.getUpdateState() == 
                    Media.UPDATE_MODIFIED) {
                // Media has been proposed we now accept it.
                // Media must exist for it to get into proposed state.
                MediaProposalImpl tempPropose 
                        = (MediaProposalImpl) currentMedia
                        .getProposal();
                // The proposal built by updateExistingMedia replaces the media's current
                // descriptors, and the update state returns to unchanged.
                currentMedia
                        .setMediaDescriptors((MediaDescriptorImpl[]) tempPropose
                                .getMediaDescriptors());
                // Once committed, the media is no longer counted by hasPendingUpdate and is
                // treated as unchanged by later offers.
                currentMedia.setUpdateState(Media.UPDATE_UNCHANGED);
            } else if (currentMedia.getState() == Media.STATE_ACTIVE &&
                    currentMedia.getUpdateState() == 
                    Media.UPDATE_REMOVED) {
                // Media is going to be terminated.
                MediaDescriptorImpl[] mediaDescriptors 
                        = (MediaDescriptorImpl[]) currentMedia
                        .getMediaDescriptors();
                for (int j = 0; j < mediaDescriptors.length; j++) {
                    // Zero ports are set on the media's own descriptors, so the answer written
                    // below carries them and confirms the removal to the offerer.
                    mediaDescriptors[j].setPort(0);
                }
                // Removed media is marked deleted here, but it stays in mediaList so its m-lines
                // still fill their positions in the answer.
                currentMedia.setState(Media.STATE_DELETED);
            }
            // Runs for every media, whatever its state, so the answer has one entry per media in
            // mediaList order. New media from the offer, in Media.STATE_PENDING, are written from
            // the descriptors created from the offer.
            MediaDescriptorImpl[] mediaDescriptors 
                    = (MediaDescriptorImpl[]) currentMedia
                    .getMediaDescriptors();
            for (int j = 0; j < mediaDescriptors.length; j++) {
                MediaDescriptorImpl mediaDescriptor = mediaDescriptors[j];
                sdpAnswer.append(mediaDescriptor.createSdp());
            }
        }
        // Session-level SDP followed by one block per media, in the same order as the offer.
        return sdpAnswer.toString();
    }

    /**
     * @see javay.microedition.ims.core.Session#restore
     */
    public synchronized void restore() {
        // Public entry for dropping unsent or pending changes. Other paths set STATE_ESTABLISHED
        // before calling it, to satisfy the check below.
        Log.debug("SessionImpl.restore(), state: " + sessionStateToSring(state));
        // Restoring is allowed only in STATE_ESTABLISHED, the state in which update() can be
        // called afterwards.
        if (state != STATE_ESTABLISHED) {
            throw new IllegalStateException(
                    "SessionImpl.cancelUpdate(), "
                            + "state must be STATE_ESTABLISHED"
                            + ", state: " + sessionStateToSring(state));
        }
        // handleInvite and the INVITE response handler call restoreMedia directly because they run
        // in other states.
        restoreMedia();
    }

    /*
     * Restores all Medias to a proper state where they can be used in an update
     * request.
     */
    private void restoreMedia() {
        // Rebuilds mediaList from scratch. Media in Media.STATE_INACTIVE is set to
        // Media.STATE_DELETED and dropped from the list. Media in Media.STATE_PENDING is set to
        // Media.STATE_DELETED but kept. Media in Media.STATE_ACTIVE loses any proposal and returns
        // to Media.UPDATE_UNCHANGED. Media in any other state is silently dropped.
        Vector oldMedia = mediaList;
        // A new Vector is filled instead of removing from the old one, so indexes into oldMedia
        // stay valid for the whole loop. Any reference to the old Vector sees the previous
        // content.
        mediaList = new Vector();
        for (int i = 0; i < oldMedia.size(); i++) {
            MediaImpl tempMedia = ((MediaImpl) oldMedia.elementAt(i));
            // Media never offered is discarded: marked deleted and left out of the new list.
            if (tempMedia.getState() == Media.STATE_INACTIVE) {
                tempMedia.setState(Media.STATE_DELETED);
            } else if ( tempMedia.getState() == Media.STATE_PENDING) {
                // Pending media is marked deleted but kept, so its position in mediaList still
                // matches the last SDP exchange.
                tempMedia.setState(Media.STATE_DELETED);
                mediaList.addElement(tempMedia);
            } else if ( tempMedia.getState() == Media.STATE_ACTIVE) {
                // Only a modified media carries a proposal, which is discarded here. The update
                // state is reset for every active media, including those marked removed.
                if (tempMedia.getUpdateState() 
                        == Media.UPDATE_MODIFIED) {
                    tempMedia.setProposal(null);
                }
                tempMedia.setUpdateState(Media.UPDATE_UNCHANGED);
                mediaList.addElement(tempMedia);
            }
        }
    }

    /*
     * Assigns SDP id tags to all media descriptors of new media.
     */
    private void assignMediaIdTags() {
        // Tags are assigned as the lowest free numbers from 1 upward. For example, with tags "1"
        // and "2" already in use, the first new descriptor gets "3".
        int nextId = findFreeIdTag(mediaList, 1);
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl media = (MediaImpl) mediaList.elementAt(i);
            if (media.getState() == Media.STATE_INACTIVE) {
                MediaDescriptorImpl[] descriptors = (MediaDescriptorImpl[]) media
                        .getMediaDescriptors();
                // Collects the tags of one media, so all descriptors of that media can form a
                // single lip-sync group.
                String[] idArray = new String[descriptors.length];
                for (int j = 0; j < descriptors.length; j++) {
                    String id = Integer.toString(nextId);
                    // The tag is stored on the descriptor at once, so the next findFreeIdTag call
                    // already sees it as taken.
                    descriptors[j].setIdTag(id);
                    idArray[j] = id;
                    // The search starts from the tag just used, which now collides, so it moves
                    // up. For example, after "3" is assigned the next free tag is 4 unless 4 is in
                    // use too.
                    nextId = findFreeIdTag(mediaList, nextId);
                }
                // A single-descriptor media needs no group. Only media with two or more
                // descriptors adds a lip-sync group to the session descriptor.
                if (descriptors.length > 1) {
                    this.sessionDescriptor.addLipSyncMediaGroup(idArray);
                }
            }
        }
    }

    /*
     * Finds an unused media id, iterates sequentially.
     */
    private static int findFreeIdTag(Vector medias, int suggestion) {
        // Returns the first number at or above the suggestion that no descriptor in the given
        // media uses as its tag. Each collision restarts a full scan with the next number, so the
        // result is free against every descriptor.
        boolean collision;
        do {
            collision = false;
            for (int i = 0; i < medias.size(); i++) {
                MediaImpl media = (MediaImpl) medias.elementAt(i);
                MediaDescriptorImpl[] descriptors = (MediaDescriptorImpl[]) media
                        .getMediaDescriptors();
                for (int j = 0; j < descriptors.length; j++) {
                    // Tags are compared as decimal strings, so only a tag written exactly as
                    // Integer.toString would write the number counts as a collision.
                    if (Integer.toString(suggestion).equals(
                            descriptors[j].getIdTag())) {
                        collision = true;
                    }
                }
            }
            if (collision) {
                suggestion++;
            }
        } while (collision);
        return suggestion;
    }

    /**
     * @see javay.microedition.ims.core.Session#getState
     */
    public synchronized  int getState() {
        // Every call is logged and then returns the current state constant.
        Log.debug("SessionImpl.getState() State = " + sessionStateToSring(state));
        return state;
    }

    /*
     * Adds a media to this session.
     */
    private synchronized  void addMedia(MediaImpl media) {
        // No state check here: createMedia checks the state first, and handleInvite adds media
        // built from an incoming offer.
        Log.debug("SessionImpl.addMedia()");
        mediaList.addElement(media);
    }

    /**
     * @see javay.microedition.ims.core.Session#removeMedia
     */
    public synchronized void removeMedia(Media media) {
        // An active media is only marked for removal, to be sent with the next update. Media not
        // yet offered is deleted and removed from the list at once.
        Log.debug("SessionImpl.removeMedia()");
        
        // Ensure we are in correct state
        if (state != STATE_INITIATED && state != STATE_ESTABLISHED) {
            // Removal is allowed only before start() or on an established session, the same states
            // in which media can be created.
            throw new IllegalStateException(
                    "SessionImpl.removeMedia(), "
                            + "state must be STATE_INITIATED or STATE_ESTABLISHED"
                            + ", state: " + sessionStateToSring(state));
        }
        
        // Check that the media exists
        if (media == null || !mediaList.contains(media)) {
            // Null, or media belonging to another session, is rejected before any state change.
            throw new IllegalArgumentException("Media does not exist in this session");
        }

        // Established media cannot be dropped at once. It is marked and the removal goes out with
        // the next update. Media in other states than Media.STATE_INACTIVE and Media.STATE_ACTIVE
        // is left untouched.
        if (media.getState() == Media.STATE_ACTIVE) {
            // Removal is completed by the next update
            ((MediaImpl) media).setUpdateState(Media.UPDATE_REMOVED);
        } else if (media.getState() == Media.STATE_INACTIVE) {
            // Media not yet offered, drop it directly
            ((MediaImpl) media).setState(Media.STATE_DELETED);
            // Media not yet offered leaves the list here, so it never appears in an SDP.
            mediaList.removeElement(media);
        }
    }

    /**
     * @see javay.microedition.ims.core.Session#getMedia
     */
    public synchronized Media[] getMedia() {
        Log.debug("SessionImpl.getMedia");
        
        // Returns a snapshot array. Adding or removing media later does not change an array
        // returned earlier.
        Media[] returnMedia = new Media[mediaList.size()];
        // Ensure !terminated
        if (state == STATE_TERMINATED) {
            // Throws only in STATE_TERMINATED. STATE_TERMINATING still returns the media.
            throw new IllegalStateException("getMedia is not allowed in "
                    + "state STATE_TERMINATED");
        }

        mediaList.copyInto(returnMedia);
        return returnMedia;
    }

    /**
     * Reports the progress of our INVITE on the reference that caused this session. The event uses
     * a status line fragment built from the response.
     */
    private synchronized void notifyReferenceProgress(SipClientConnection clientConnection)
            throws IOException {
        int statusCode = clientConnection.getStatusCode();
        String method = clientConnection.getMethod();
        Log.debug("SessionImpl.doReferenceNotification(): " + "Status = "
                + statusCode + ", method = " + method);
        // Only INVITE responses are reported. Responses to BYE or CANCEL pass through with no
        // event.
        if (method.equals("INVITE")) {
            if (this.automaticReferEvents) {
                if (this.reference != null) {
                    // For example, a 180 with reason Ringing gives "SIP/2.0 180 Ringing".
                    String sipFragment = "SIP/2.0 " + statusCode + " "
                            + clientConnection.getReasonPhrase();
                    // Provisional codes below 200 report the reference as active. Any final code
                    // reports it terminated and ends automatic reporting.
                    if (statusCode < 200) {
                        reference.doReferenceNotification("active;expires=3600",
                                sipFragment);
                    } else {
                        // Reference terminated because of final status code
                        reference.doReferenceNotification(
                                "terminated;reason=noresource", sipFragment);
                        // Cleared before terminateReference, so responses that arrive after the
                        // final one send no more events.
                        this.automaticReferEvents = false;
                        this.reference.terminateReference();
                    }
                }
            }
        }
    }

    /**
     * Receives responses for the INVITE, BYE and CANCEL requests related to
     * the session.
     */
    public synchronized void notifyResponse(SipClientConnection clientConnection) {
        // Reads the response, reports reference progress, learns the dialog on first sight, and
        // passes the response by method to the matching handler. Exceptions are logged and
        // swallowed, so a failure in one response does not reach the SIP stack's callback thread.
        try {
            // A timeout of 0 reads the response that triggered this callback.
            clientConnection.receive(0);

            // Reference events are sent before the session reacts, so the referrer learns about
            // the response even if handling it later fails.
            if (this.automaticReferEvents) {
                if (this.reference != null) {
                    notifyReferenceProgress(clientConnection);
                }
            }

            // update dialog
            if (dialog == null) {
                // The first response that carries a dialog makes it the session's dialog. Later
                // responses do not replace it.
                dialog = clientConnection.getDialog();
                if (dialog != null) {
                    // Registration lets requests inside the new dialog reach processDialogRequest.
                    registerDialog(dialog, this);
                }
            }

            // The response is wrapped with the application config so the handlers can read its
            // status code, method and SDP.
            MessageImpl response = MessageImpl
                    .createReceivedMessage(getService().getAppConfig(),
                            clientConnection);

            // Responses to methods other than INVITE, BYE and CANCEL are ignored.
            if ("INVITE".equals(response.getMethod())) {
                handleInviteResponse(response);
            } else if ("BYE".equals(response.getMethod())) {
                handleByeResponse(response);
            } else if ("CANCEL".equals(response.getMethod())) {
                handleCancelResponse(response);
            }
            // Provisional responses keep the client connection open for the final response. A
            // final response of 200 or above closes it after handling.
            if (clientConnection.getStatusCode() >= 200) {
                clientConnection.close();
            }
        } catch (Exception ex) {
            // Logged without rethrowing. The session state may stay as it was when the failure
            // happened.
            Log.error(
                    "SessionImpl.notifyResponse(), got an unhandled exception");
            ex.printStackTrace();
        }
    }

    /**
     * Moves the session by status code and current state. 180 reports alerting or wakes a waiting
     * terminate. 486, 480 and 488 fail the start or the update. 487 ends the session. 200 checks
     * the answer, sends the ACK and establishes or updates the session. Any other code of 400 or
     * above fails the start.
     */
    private synchronized void handleInviteResponse(MessageImpl sipMessage) {
        int statusCode = sipMessage.getStatusCode(); 
        Log.debug("SessionImpl.notifyInviteResponse, got: " + statusCode);
        // Get the response code of the received SIP message
        switch (statusCode) {
        // 100 Trying only confirms receipt and changes nothing.
        case StatusCode.SC_100_TRYING:
            return;
        // Recorded even in STATE_TERMINATING, so the terminate helpers can see through
        // isProvisionalReceived that a provisional response arrived.
        case StatusCode.SC_180_RINGING:
            provisionalResponseReceived = true;
            // A terminating thread may be waiting for this response
            if (state == STATE_TERMINATING) {
                // Wakes any thread blocked in wait() on this session, now that a provisional
                // response has arrived.
                notifyAll();
                return;
            } else if (state == STATE_NEGOTIATING) {
                // 180 RINGING received
                // Store response
                addPreviousResponse(6, sipMessage);
                // Repeated 180 responses are stored in slot 6, but the listener hears
                // sessionAlerting only once.
                if (!alertingNotified) {
                    alertingNotified = true;
                    notifyAlerting();
                }
                return;
            }
            // In other states a 180 is recorded and otherwise ignored.
            break;
        case StatusCode.SC_480_TEMPORARILY_UNAVAILABLE:
        case StatusCode.SC_486_BUSY_HERE:
            // A rejected first INVITE ends the session and terminates its media. A rejected
            // re-INVITE returns pending media to their previous state and keeps the session
            // established.
            if (state == STATE_NEGOTIATING) {
                // Store response
                addPreviousResponse(6, sipMessage);

                // Let the application know the request failed
                // TERMINATED
                state = STATE_TERMINATED;
                terminateAllMedia();
                notifyStartFailed();
            } else if (state == STATE_RENEGOTIATING) {
                addPreviousResponse(7, sipMessage);
                // Restore the session to proper state
                restoreMedia();
                // State established
                state = STATE_ESTABLISHED;
                // NOTIFY
                notifyUpdateFailed();
            }
            // Cleared whichever branch ran, so terminate() no longer treats a re-INVITE as
            // outstanding.
            updatePending = false;
            return;
            
        // 487 answers an INVITE that was cancelled. Its response goes to slot 8 with the CANCEL
        // and BYE messages, and the session ends whatever its state.
        case StatusCode.SC_487_REQUEST_TERMINATED:
            // Store response
            addPreviousResponse(8, sipMessage);
            terminateAllMedia();
            state = STATE_TERMINATED;
            notifyTerminated();
            return;
        case StatusCode.SC_200_OK:
            // Returns false when the answer cannot be parsed, has the wrong number of m-lines,
            // differs in type or transport, or its parameters cannot be applied.
            boolean mediaGood = handleInviteMediaAnswer(sipMessage);
            if (mediaGood) {
                try {
                    // The ACK goes out on the same client connection that received the 200 OK and
                    // is then closed.
                    SipClientConnection scc = (SipClientConnection) sipMessage.getConnection();
                    scc.initAck();
                    scc.send();
                    
                    scc.close();
                } catch (IOException ex) {
                    // A failed ACK is logged only. The session still goes on to activate media and
                    // report success.
                    Log.error(
                            "SessionImpl.notifyInviteResponse(), unable to send Ack, ignoring",
                            ex);
                }
                
                try {
                    // Media moves from Media.STATE_PENDING to Media.STATE_ACTIVE only after the ACK
                    // has been attempted, and even if sending the ACK failed.
                    this.preprocessOfferedMedia();
                } catch (IOException ex1) {
                    Log.error("SessionImpl.notifyInviteResponse(),"
                            + "Failed to preprocessMedia, ignoring", ex1);
                }
                // A first INVITE ends in sessionStarted and a re-INVITE in sessionUpdated, both
                // from STATE_ESTABLISHED. In other states, such as STATE_TERMINATING, nothing is
                // reported.
                if (state == STATE_NEGOTIATING) {
                    // Store response
                    addPreviousResponse(6, sipMessage);
                    Log.debug("SessionStarted");

                    // Notification
                    state = STATE_ESTABLISHED;
                    notifyStarted();
                } else if (state == STATE_RENEGOTIATING) {
                    // Store response
                    addPreviousResponse(7, sipMessage);
                    Log.debug("SessionUpdated");
                    
                    // Notification
                    state = STATE_ESTABLISHED;
                    notifyUpdated();
                }
            } else {
                // The answer does not match the offer
                restoreMedia();
                // After a bad answer, restoreMedia drops unsent media and returns active media to
                // unchanged. A first INVITE then fails the start, while a re-INVITE keeps the
                // session established.
                if (state == STATE_NEGOTIATING) {
                    addPreviousResponse(6, sipMessage);
                    state = STATE_TERMINATED;
                    notifyStartFailed();
                } else if (state == STATE_RENEGOTIATING) {
                    addPreviousResponse(7, sipMessage);
                    state = STATE_ESTABLISHED;
                    notifyUpdateFailed();
                }
            }
            // Cleared after any 200 OK, good or bad.
            updatePending = false;
            return;
        // 488 on a first INVITE ends the session and reports sessionTerminated instead of
        // sessionStartFailed. On a re-INVITE it behaves like 486.
        case StatusCode.SC_488_NOT_ACCEPTABLE_HERE:
            if (state == STATE_NEGOTIATING) {
                addPreviousResponse(6, sipMessage);
                terminateAllMedia();
                state = STATE_TERMINATED;
                notifyTerminated();
                return;
            } else if (state == STATE_RENEGOTIATING) {
                addPreviousResponse(7, sipMessage);
                restoreMedia();
                state = STATE_ESTABLISHED;
                updatePending = false;
                notifyUpdateFailed();
                return;
            }
            // In other states a 488 is ignored.
            break;
        // Codes not listed above fall here. Provisional or success codes other than those handled
        // are logged and ignored.
        default:
            // Any other final status of 400 or above ends the session in every state. Media is not
            // terminated on this path.
            if (statusCode >= 400) {
                // We've got an error from the intended OA, notify & terminate
                state = STATE_TERMINATED;
                notifyStartFailed();
                return;
            }
            // Reached for codes below 400, such as an unknown 1xx, 2xx or 3xx.
            Log.warn("SessionImpl.notifyInviteResponse(), got an unhandled Response Code: "
                            + statusCode + " , ignoring");
            return;
        }
    }

    /**
     * Only a 200 OK to our BYE ends the session with sessionTerminated. Other codes are logged and
     * leave the state unchanged.
     */
    private synchronized void handleByeResponse(MessageImpl sipMessage) {
        switch (sipMessage.getStatusCode()) {
            // 2xx Response Code Received
            case StatusCode.SC_200_OK:
                // Store response
                addPreviousResponse(8, sipMessage);
                // Media was already terminated by terminate() before the BYE was sent, so only the
                // state and the notification change here.
                state = STATE_TERMINATED;
                notifyTerminated();
                return;
            default:
                Log.warn("SessionImpl.notifyByeResponse(), got an unhandled Response Code: "
                                + sipMessage.getStatusCode() + " , ignoring");
                return;
        }
    }

    /**
     * A 200 OK to our CANCEL is only stored. The session ends when the 487 for the cancelled
     * INVITE arrives in handleInviteResponse.
     */
    private synchronized void handleCancelResponse(MessageImpl sipMessage) {
        int statusCode = sipMessage.getStatusCode();
        Log.debug("SessionImpl.notifyCancelResponse, got: " + statusCode);
        // Get the response code of the received SIP message
        switch (statusCode) {
        // 2xx Response Code Received
        case StatusCode.SC_200_OK:
            // Store response
            addPreviousResponse(8, sipMessage);
            // Kept in slot 8 beside the sent CANCEL, so the whole cancel exchange is available as
            // previous messages.
            return;
        default:
            Log.warn("SessionImpl.notifyCancelResponse(), got an unhandled Response Code: "
                    + sipMessage.getStatusCode() + " , ignoring");
            return;

        }
    }
    
    /**
     * Media in Media.STATE_PENDING moves to Media.STATE_ACTIVE and is prepared once the
     * offer/answer exchange is complete.
     */
    private void preprocessOfferedMedia() throws IOException {
        // Called after the 200 OK answer is accepted. handleAck runs the same loop for answers
        // this side gave.
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl m = (MediaImpl)mediaList.elementAt(i);
            if ( m.getState() == Media.STATE_PENDING ) {
                m.setState(Media.STATE_ACTIVE);
                m.preprocessMedia();
            }
        }
    }

    /**
     * Receives requests within the dialog of the session.
     */
    public synchronized void processDialogRequest(SipServerConnection serverConnection) {
        // Dispatches in-dialog requests by method. Unknown methods are ignored and exceptions are
        // logged, so one bad request does not reach the SIP stack.
        try {
            String method = serverConnection.getMethod();
            Log.debug("SessionImpl.processDialogRequest(), method: "
                            + method);
            // Overwrites the stored dialog with the one of each incoming request, unlike
            // notifyResponse which sets it only once.
            dialog = serverConnection.getDialog();
            MessageImpl sipMessage = MessageImpl
                    .createReceivedMessage(getService().getAppConfig(),
                            serverConnection);
            // A re-INVITE is a new offer inside the existing dialog.
            if (method.equals("INVITE")) {
                // Received an INVITE
                handleReInviteRequest(sipMessage);
            } else if (method.equals("ACK")) {
                // The ACK handler receives the raw server connection because it only needs the
                // connection for the dialog and for closing.
                handleAck(serverConnection);
            } else if (method.equals("BYE")) {
                handleByeRequest(sipMessage);
            } else if (method.equals("REFER")) {
                // REFER creates a reference for this dialog. NOTIFY is passed to the current
                // reference, if one exists.
                processReferRequest(serverConnection);
            } else if (method.equals("NOTIFY")) {
                forwardNotify(serverConnection);
            }
        } catch (Exception ex0) {
            // Swallows every exception, so a failed request can leave its server transaction
            // unanswered.
            Log.error("SessionImpl.processDialogRequest(), unhandled exception", ex0);
        }
    }

    /**
     * Accepts a re-INVITE only on an established session. Otherwise it answers 486 at once. On
     * success the offer is stored, the state becomes STATE_RENEGOTIATING and the listener is asked
     * through sessionUpdateReceived to accept or reject.
     */
    private synchronized void handleReInviteRequest(MessageImpl sipMessage) throws IOException {
        Log.debug("sessionState = "
                + sessionStateToSring(state));
        // Only an established session can be updated
        if (state != STATE_ESTABLISHED) {
            // Covers re-INVITEs that cross an ongoing negotiation or arrive during termination.
            Log.debug("INVITE called when in wrong state: "
                    + sessionStateToSring(state));
            // The 486 response is built here and sent as the reply to the received re-INVITE. It
            // is not stored as a previous response.
            MessageImpl inviteResponse = (MessageImpl) getNextResponse();
            inviteResponse
                    .setStatusCode(StatusCode.SC_486_BUSY_HERE);
            try {
                sendResponseTo(sipMessage);
                closeConnection(inviteResponse);
            } catch (IOException ex) {
                Log.warn("Couldn't respond to out-of-sequence INVITE, ignoring", ex);
            }
            return;
        }
        Log.debug("SessionImpl.processDialogRequest(): Got RE-INVITE");
        Log.debug("Before handleInvite() sessionState = "
                + sessionStateToSring(state));
        // handleInvite sends 180 itself. State and listener change only if the offer was handled.
        clearPrevious(7);
        // Passing 7 makes handleInvite store its 180 response in the re-INVITE slot. The parameter
        // only picks the slot and does not change the session state.
        boolean handled = handleInvite(sipMessage, 7);
        if (!handled) {
            Log
                    .debug("processRequest:handleInvite returned false," +
                            "no sdp-contents or parse error");
            // Without a usable offer, the state and listener stay unchanged. handleInvite has
            // already restored the media, and when only the 180 send failed that 180 was not
            // stored.
            return;
        }
        // Store previous request for the re-INVITE
        addPreviousRequest(7, sipMessage);
        // From here accept() or reject() must answer the re-INVITE stored in slot 7.
        state = STATE_RENEGOTIATING;
        notifyUpdateReceived();
    }
    
    /**
     * Completes an answer given by accept(): media waiting in Media.STATE_PENDING start and the
     * listener hears sessionStarted or sessionUpdated. In STATE_TERMINATING it only wakes waiting
     * threads. In every state the ACK's connection is closed.
     */
    private synchronized void handleAck(SipServerConnection serverConnection) throws IOException {
        Log.debug("Got ACK, sessionState = "
                    + sessionStateToSring(state));
            // Recorded in every state, so the terminate helpers can test for the ACK through
            // isAckReceived.
            ackReceived = true;
            // The ACK completes an answer given by accept(). Media waiting in Media.STATE_PENDING
            // is started before the listener hears of it.
            if (state == STATE_ESTABLISHING || state == STATE_REESTABLISHING) {
                // An incoming session may get its first ACK before any dialog was stored, so the
                // dialog is taken from the ACK.
                if (dialog == null) {
                    dialog = serverConnection.getDialog();
                }
                // Same activation as preprocessOfferedMedia, run here because for an answer this
                // side gave, the ACK is the end of the exchange.
                for (int i = 0; i < mediaList.size(); i++) {
                    MediaImpl m = (MediaImpl)mediaList.elementAt(i);
                    if ( m.getState() == Media.STATE_PENDING ) {
                        m.setState(Media.STATE_ACTIVE);
                        m.preprocessMedia();
                    }
                }

                // STATE_ESTABLISHING follows accept() on a first INVITE and STATE_REESTABLISHING
                // follows accept() on a re-INVITE. Both end in STATE_ESTABLISHED.
                if ( state == STATE_ESTABLISHING ) {
                    state = STATE_ESTABLISHED;
                    notifyStarted();
                } else if ( state == STATE_REESTABLISHING ) {
                    state = STATE_ESTABLISHED;
                    notifyUpdated();
                }
            } else if (state == STATE_TERMINATING) {
                // A terminating thread may be waiting for the ACK
                notifyAll();
            }
            // Closed in every state, including states where the ACK is ignored.
            serverConnection.close();
    }

    /**
     * A received BYE ends the session in any state. The 200 OK is sent first, then media are
     * terminated and the listener is told, even when the 200 could not be sent.
     */
    private synchronized void handleByeRequest(MessageImpl sipMessage) {
        Log.debug("SessionImpl.processDialogRequest() Got BYE");
        // Store previous request (BYE)
        clearPrevious(8);
        addPreviousRequest(8, sipMessage);
        // The state becomes terminated before the response is sent, so a listener call or public
        // method running during the send sees the final state.
        state = STATE_TERMINATED;
        // Now, send 200 OK
        MessageImpl response = (MessageImpl) getNextResponse();
        response.setStatusCode(StatusCode.SC_200_OK);
        try {
            // The 200 OK is sent as the reply to the BYE and stored in slot 8 only when the send
            // worked.
            sendResponseTo(sipMessage);
            // Store previous response (200 OK)
            addPreviousResponse(8, response);
        } catch (IOException ex) {
            Log.warn("Couldn't send response to BYE, ignoring", ex);
            // Seems we failed to send the response. Just proceed.
        }
        // Now when we've sent OK, terminate all Media
        terminateAllMedia();
        // Now notify the user
        notifyTerminated();
        // Closes the connection of the 200 OK, also when the send failed.
        closeConnection(response);
    }
    
    /**
     * Builds an incoming reference for this dialog from the REFER's originator and Refer-To
     * target, ties it to the session, marks it proceeding and lets it handle the REFER.
     */
    private synchronized void processReferRequest(SipServerConnection serverConnection) {
        Log.debug("SessionImpl.processReferDialogRequest()"
                    + ": REFER id = "
                    + serverConnection.getDialog().getDialogID());
        // The asserted identity is preferred. The From header is used only when no
        // P-Asserted-Identity is present.
        String originator = serverConnection.getHeader("P-Asserted-Identity");
        if (originator == null) {
            originator = new SipHeader("From",
                    serverConnection.getHeader("From")).getValue();
        }
        // For a value of the form display name <uri>, only the text between the angle brackets is
        // kept. A value without a closing bracket is left as it is.
        int start = originator.indexOf("<") + 1;
        int end = originator.indexOf(">");
        if (start != -1 && end != -1) {
            if (start < end) {
                originator = originator.substring(start, end);
            }
        }
        // The Refer-To header is parsed so the target URI and its parameters can be read
        // separately.
        String referToUri = serverConnection
                .getHeader("Refer-To");
        SipHeader contactHeader = new SipHeader("Refer-To",
                referToUri);
        referToUri = contactHeader.getValue();

        Log.debug("ImsServiceImpl.processRequest(): "
                + "Refer-To=" + contactHeader.getHeaderValue());

        // The method parameter of the Refer-To header picks the method the reference will use. It
        // is null when the header has no such parameter.
        String method = contactHeader.getParameter("method");

        // The reference is created for the current dialog and marked Reference.STATE_PROCEEDING
        // before the REFER itself is processed.
        reference = new ReferenceImpl(getService(), serverConnection
                .getDialog(), null, originator, referToUri, false, method);
        // Ties the reference to this session before the REFER is processed.
        reference.initSendInSession(this);
        reference.setState(Reference.STATE_PROCEEDING);
        // The reference answers the REFER itself. Later NOTIFY requests in the dialog reach it
        // through forwardNotify.
        reference.processRequest(serverConnection);
    }

    private synchronized void forwardNotify(SipServerConnection serverConnection) {
        // A NOTIFY received while no reference exists is dropped with no response from this class.
        if (reference != null) {
            reference.processDialogRequest(serverConnection);
        }
    }

    /**
     * Receives INVITE and CANCEL requests for the session.
     */
    public synchronized void processRequest(SipServerConnection serverConnection) {
        // Handles requests outside a dialog: a new INVITE or a CANCEL for it. Afterwards the
        // dialog is learned and registered if it is still unknown, so later requests arrive
        // through processDialogRequest.
        try {
            Log.debug("SessionImpl.processRequest()");
            MessageImpl sipMessage = MessageImpl
                    .createReceivedMessage(getService().getAppConfig(),
                            serverConnection);
            // Requests other than INVITE and CANCEL are only used to learn the dialog.
            if (serverConnection.getMethod().equals("INVITE")) {
                handleInviteRequest(sipMessage);
            } else if (serverConnection.getMethod().equals("CANCEL")) {
                handleCancelRequest(sipMessage);
            }
            // Register the dialog if it is not yet known
            updateDialog(serverConnection);
        } catch (Exception ex) {
            // Exceptions are logged and not passed on to the caller.
            Log.error("SessionImpl.processRequest(), unhandled exception", ex);
        }
    }

    /**
     * Stores the INVITE, parses its offer and sends 180. When that works the service is told about
     * the new session invitation. Otherwise nothing more happens.
     */
    private synchronized void handleInviteRequest(MessageImpl sipMessage) throws IOException {
        Log.debug("processRequest INVITE: sessionState: "
                + sessionStateToSring(state));
        // Store previous request
        clearPrevious(6);
        // Stored before parsing, so accept(), reject(), terminate() and a CANCEL can find the
        // INVITE in slot 6 even when handling stops early.
        addPreviousRequest(6, sipMessage);
        boolean handled = handleInvite(sipMessage, 6);
        if (handled) {
            // The service hears about the invitation only after the offer was parsed and the 180
            // was sent.
            getService().handleSessionInvitation(this);
        } else {
            Log
                    .debug("processRequest:handleInvite returned false," +
                            "no sdp-contents or parse error");
            return;
        }
    }
    
    /**
     * Answers the cancelled INVITE with 487 and the CANCEL with 200. Each send has its own try
     * block, so a failure of the first does not stop the second. A session still in
     * STATE_NEGOTIATING then ends.
     */
    private synchronized void handleCancelRequest(MessageImpl sipMessage) {
        Log.debug("SessionImpl.processRequest, got CANCEL");
        // Store previous request
        clearPrevious(8);
        // The CANCEL is kept in slot 8 together with the 200 OK that answers it.
        addPreviousRequest(8, sipMessage);
        // Terminate the invitation
        try {
            // Slot 6 holds the original INVITE. The 487 tells the caller that INVITE was
            // terminated.
            MessageImpl request = (MessageImpl) getPreviousRequest(6);
            MessageImpl inviteResponse = (MessageImpl) getNextResponse();
            inviteResponse.setStatusCode(StatusCode.SC_487_REQUEST_TERMINATED);
            sendResponseTo(request);
            closeConnection(inviteResponse);
        } catch (IOException ex){
            Log.warn("Couldn't terminate cancelled invitation, ignoring", ex);
        }
        // Send a 200 OK to the cancel request
        try {
            // 200 OK confirms the CANCEL itself and is stored as the previous response in slot 8.
            MessageImpl cancelResponse = (MessageImpl) getNextResponse();
            cancelResponse.setStatusCode(StatusCode.SC_200_OK);
            sendResponseTo(sipMessage);
            addPreviousResponse(8, cancelResponse);
            closeConnection(cancelResponse);
        } catch (IOException ex){
            Log.warn("Couldn't send response to invitation cancel, ignoring", ex);
        }
        // Notify 
        if (state == STATE_NEGOTIATING) {
            // In other states, for example after accept() already sent 200 OK, only the responses
            // go out and the session state is kept.
            state = STATE_TERMINATED;
            terminateAllMedia();
            notifyTerminated();
        }
    }

    /**
     * Parses the SDP offer of an INVITE or re-INVITE, rebuilds the session descriptor, and matches
     * offered m-lines to media: existing media by position, extra ones as new pending media. Then
     * it sends 180. The int parameter named state is the slot for the 180 (6 or 7), not the
     * session state, and it hides the field inside this method.
     */
    private synchronized boolean handleInvite(MessageImpl sipMessage,
            int state) throws IOException {
        Log.debug("SessionImpl.handleInvite()");

        // Remove any pending media-updates
        restoreMedia();
        // Returns true only when the offer was parsed and the 180 was sent.
        boolean handled = false;

        SDPParser sdpParser = null;
        // Retrieve the body from a SIPMessage
        
        try {
            // A body that is not valid SDP ends handling before any 180 is sent. The media were
            // already restored by the call above.
            sdpParser = new SDPParser(sipMessage.getSDP());
        } catch (SDPParseException e) {
            Log.warn("Couldn't parse SDP", e);
            // No response goes out here, so the INVITE stays unanswered.
            return false;
        }
        Log.debug("SessionImpl.handleInvite() : parse complete");
        // Update the sessionDescriptor based on the accepted SDP
        this.sessionDescriptor = new SessionDescriptorImpl(this, sdpParser,
                this.localHostAddress);
        // Create offered media descriptors
        offeredMediaSdps = new Vector();
        // Each offered m-line string is also saved, to be compared with answeredMediaSdps and, on
        // accept(), to become the new baseline.
        Vector offeredMediaDescriptors = new Vector();
        for (int i = 0; i < sdpParser.getMediaCount(); i++) {
            MediaDescriptorImpl mediaDescriptor = sdpParser
                    .getMediaDescriptor(i);
            offeredMediaDescriptors.addElement(mediaDescriptor);
            offeredMediaSdps.addElement(mediaDescriptor.createSdp());
        }
        Log
                .debug("Created offered media SDPs based on incoming INVITE");

        // Initiate Media
        Hashtable mediaIdTable = new Hashtable();
        for (int i = 0; i < offeredMediaDescriptors.size(); i++) {
            MediaDescriptorImpl descriptor = (MediaDescriptorImpl)offeredMediaDescriptors.elementAt(i);
            String idTag = descriptor.getIdTag();
            if ( idTag != null ) {
                // Maps each offered id tag to its m-line index, so lip-sync group members can be
                // found by tag. Untagged m-lines are not in the map.
                mediaIdTable.put(idTag, new Integer(i));
            }
        }
        // An offer without m-lines is still handled and answered with 180. No media is created or
        // changed.
        if (offeredMediaDescriptors.size() == 0) {
            // The session was created without any media.
            handled = true;
            Log.debug("SessionImpl.handleInvite(): Session created without media");
        } else {
            // Check if lip-sync media groups are used
            // If so, match existing media objects with media descriptor groups
            // else use single media descriptor and media object
            // Sequentially iterate
            int offeredLinks = 0;
            // offeredLinks counts the groups found so far and is also the index into mediaList.
            // Example: tags 1, 2, 3 with a group of 1 and 2 give index groups [0,1] and [2], which
            // map to media 0 and 1.
            for (int i = 0; i < offeredMediaDescriptors.size(); i++) {
                // Returns null for an m-line already taken by an earlier group, so each group is
                // handled once, at its first member.
                int[] mediaGroup = findMediaGroup(offeredMediaDescriptors, mediaIdTable, i);
                if (mediaGroup != null) {
                    StringBuffer traceStr = new StringBuffer("Handling media group:");
                    for (int j = 0; j < mediaGroup.length; j++) {
                        traceStr.append(" " + mediaGroup[j]);
                    }
                    Log.debug(traceStr.toString());
                
                    MediaDescriptorImpl[] groupDescriptors = new MediaDescriptorImpl[mediaGroup.length];
                    for (int j = 0; j < groupDescriptors.length; j++) {
                        groupDescriptors[j] = (MediaDescriptorImpl)offeredMediaDescriptors.elementAt(mediaGroup[j]);
                    }
                    // Positions already covered by existing media are treated as re-offers of that
                    // media. Groups past the end of the list create new media.
                    if (offeredLinks < mediaList.size()) {
                        // Media exists
                        // Check if the offer is updated, in that case update the media
                        boolean areDifferent = false;
                        for (int j = 0; j < mediaGroup.length; j++) {
                            // The comparison is by m-line index against the last agreed SDP. For
                            // example, an unchanged audio line compares equal and leaves its media
                            // alone, while a changed port or codec makes the group different.
                            if (!((String) offeredMediaSdps.elementAt(mediaGroup[j]))
                                    .equals((String) answeredMediaSdps
                                            .elementAt(mediaGroup[j]))) {
                                areDifferent = true;
                                break;
                            }
                        }
                        if (areDifferent) {
                            // updateExistingMedia
                            updateExistingMedia(
                                    groupDescriptors,
                                    (MediaImpl) mediaList.elementAt(offeredLinks));
                        }
                    } else {
                        // Create a new media object
                        MediaImpl newMedia = MediaImpl
                                .createMediaBasedOnIncomingOffer(
                                        this.localHostAddress, groupDescriptors);
                        // New media created from an offer wait in Media.STATE_PENDING until
                        // accept() answers and the ACK arrives.
                        newMedia.setState(Media.STATE_PENDING);
                        newMedia.setInitiated(true);

                        // Add new Media to Session
                        addMedia(newMedia);
                    }
                    offeredLinks++;
                }
            }
            handled = true;
            Log.debug("SessionImpl.handleInvite(): Invite handled");
        }
        // Ringing
        // Create RINGING SipResponse
        Log.debug("SessionImpl.handleInvite(): Ringing: SC_180_RINGING");
        // The 180 is sent for every parsed offer, including one without media.
        MessageImpl response = (MessageImpl) getNextResponse();
        response.setStatusCode(StatusCode.SC_180_RINGING);
        try {
            sendResponseTo(sipMessage);
            // Store previous response
            addPreviousResponse(state, response);
        } catch (IOException ex) {
            Log.warn("Couldn't send 180 RINGING", ex);
            // A failed 180 marks the INVITE as not handled, so the caller neither notifies nor
            // changes state, even though media may already have been created above.
            handled = false;
        }
        return handled;
    }

    /**
     * Returns the m-line indexes of the lip-sync group that starts at the current m-line, null
     * when the m-line belongs to a group but is not its first member, or just the current index
     * when it has no tag or no group.
     */
    private int[] findMediaGroup(Vector offeredMediaDescriptors,
            Hashtable mediaIdTable, int current) {
        MediaDescriptorImpl mediaDescriptor 
                = (MediaDescriptorImpl)offeredMediaDescriptors.elementAt(current);
        String idTag = mediaDescriptor.getIdTag();
        // Untagged m-lines cannot be grouped and always stand alone.
        if (idTag == null || "".equals(idTag)) {
            return new int[] {current};
        }
        // Search for matching lip-sync group
        int nbrOfGroups = this.sessionDescriptor.getNumberOfLipSyncMediaGroups();
        // The label lets the inner loop skip to the next group when a group names a tag that no
        // offered m-line carries.
        nextGroup:
        for (int i = 0; i < nbrOfGroups; i++) {
            String[] group = this.sessionDescriptor.getLipSyncMediaGroup(i);
            // A group is emitted only at its first member. For example, group [1,2] is returned as
            // index pair [0,1] when handling the m-line tagged 1.
            if (group.length > 0 && idTag.equals(group[0])) {
                // This is the group for the media descriptor
                int[] indexGroup = new int[group.length];
                for (int j = 0; j < indexGroup.length; j++) {
                    String id = group[j];
                    // An unknown tag makes this group unusable. The search goes on with the next
                    // group, and may end by treating the m-line alone.
                    if (!mediaIdTable.containsKey(id)) {
                        // Matching ID not found
                        // Invalid SDP
                        continue nextGroup;
                    }
                    indexGroup[j] = ((Integer)mediaIdTable.get(id)).intValue();
                }
                return indexGroup;
            }
            // Verify that the media belongs to a group
            for (int j = 0; j < group.length; j++) {
                // The m-line is a later member of a group. It was returned with the group's first
                // member, so it is skipped here.
                if (group[j].equals(idTag)) {
                    // The media belongs to a group and has already been matched
                    return null;
                }
            }
        }
        // Match was not found, probably not a group
        return new int[] {current};
    }

    /**
     * Decides how a re-offered media changes: any zero port in its group marks it for removal.
     * Otherwise a proposal is built from the offered descriptors and the media is marked modified.
     * Nothing is applied until accept() builds the answer.
     */
    private synchronized void updateExistingMedia(
            MediaDescriptorImpl[] offeredMediaDescriptors, MediaImpl existingMedia)
            throws IOException {
        Log.debug("updateExistingMedia");
        // Is the Media going to be removed?
        boolean removeMedia = false;
        // A single zero-port descriptor is enough to mark the whole media, even when other
        // descriptors of the group keep a port.
        for (int k = 0; k < offeredMediaDescriptors.length; k++) {
            if (offeredMediaDescriptors[k].getPort() == 0) {
                removeMedia = true;
            }
        }
        if (removeMedia) {
            existingMedia.setUpdateState(Media.UPDATE_REMOVED);
            return;
        }

        // The proposal holds the offered parameters. buildAnswerSdp copies them into the media
        // only when the user accepts.
        MediaProposalImpl mediaProposal = existingMedia
                .createMediaProposalBasedOnIncomingOffer(offeredMediaDescriptors);

        existingMedia.setProposal(mediaProposal);
        existingMedia.setUpdateState(Media.UPDATE_MODIFIED);
    }

    /**
     * Checks a 200 OK answer against the offered media and applies it. The answer must list as
     * many m-lines as all media descriptors together, with matching type and transport at each
     * position. Active media confirms removals or commits proposals, and other media takes the
     * answer's parameters.
     */
    private synchronized boolean handleInviteMediaAnswer(MessageImpl inviteMediaAnswer) {
        SDPParser sdpParser = null;
        try {
            // An answer that is not valid SDP counts as a mismatch, which fails the start or
            // update in the caller.
            sdpParser = new SDPParser(inviteMediaAnswer.getSDP());
        } catch (SDPParseException e1) {
            Log.debug("handleInviteMediaAnswer: caught parse exception");
            return false;
        }
        Vector answerMediaDescriptors = new Vector();

        // The answered baseline is replaced by this answer's m-lines, even when the checks below
        // later reject it.
        answeredMediaSdps.removeAllElements();

        for (int i = 0; i < sdpParser.getMediaCount(); i++) {
            MediaDescriptorImpl mediaDescriptor = sdpParser
                    .getMediaDescriptor(i);
            answerMediaDescriptors.addElement(mediaDescriptor);
            answeredMediaSdps.addElement(mediaDescriptor.createSdp());
        }

        // An answer without m-lines is accepted as is. No media parameters change.
        if (answerMediaDescriptors.size() == 0) {
            Log
                    .debug("200-Answer contains no mediaDescriptors");
            return true;
        }

        Log
                .debug("Created accepted media SDPs based on incoming OK");
        Log
                .debug("answerMediaDescriptor.size() = "
                        + answerMediaDescriptors.size());
        // Create a vector of all medias for easier handleling
        Vector sessionMediaDescriptors = new Vector();
        // Flattens the descriptors of all media in list order. Example: media A with two
        // descriptors and media B with one give positions 0 and 1 for A and 2 for B.
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl mi = (MediaImpl) mediaList.elementAt(i);
            // mediaDescriptors in sessionMediaContainer and answerMediaContainer
            // *must* be ordered the same
            for (int j = 0; j < mi.getMediaDescriptors().length; j++) {
                sessionMediaDescriptors
                        .addElement(mi.getMediaDescriptor(j));
            }
        }

        // A count mismatch means positions cannot be matched, so the whole answer is rejected.
        if (answerMediaDescriptors.size() != sessionMediaDescriptors.size()) {
            Log.error("Answer media descriptors has different length than " +
                    "originated (" + answerMediaDescriptors.size() + " and " +
                    sessionMediaDescriptors.size() + ")");
            return false;
        }

        for (int i = 0; i < answerMediaDescriptors.size(); i++) {
            MediaDescriptorImpl answerMediaDescriptor 
                    = (MediaDescriptorImpl) answerMediaDescriptors
                    .elementAt(i);
            MediaDescriptorImpl originatedMediaDescriptor
                    = (MediaDescriptorImpl) sessionMediaDescriptors
                    .elementAt(i);
            // Each descriptor knows its owning media, so the descriptor at position i leads
            // straight to the media it belongs to.
            MediaImpl media = (MediaImpl)originatedMediaDescriptor.getMedia();
            // Type and transport must match exactly at every position. Port and format are not
            // compared here.
            if (!originatedMediaDescriptor.getTransport().equals(answerMediaDescriptor.getTransport()) ||
                    !originatedMediaDescriptor.getType().equals(answerMediaDescriptor.getType())) {
                Log.error("HandleInviteMediaAnswer: Offer and answer does not match.");
                Log.error("Descriptor["+i+"]: Offer: " 
                        + originatedMediaDescriptor.getMediaDescription()
                        + " answer: " 
                        + answerMediaDescriptor.getMediaDescription());
                return false;
            }

            int mediaState = media.getState();
            int port = answerMediaDescriptor.getPort();

            // For media already in Media.STATE_ACTIVE, a zero port confirms a pending removal. A
            // pending proposal is committed and the answer's parameters applied. Any other case
            // keeps the media running unchanged.
            if (mediaState == Media.STATE_ACTIVE) {
                // Existing media: removed, updated or unchanged
                if (port == 0
                        && media.getUpdateState() 
                        == Media.UPDATE_REMOVED) {
                    // The removal is complete. The media stays in the list in Media.STATE_DELETED.
                    media.setState(Media.STATE_DELETED);
                    Log.debug("Port == 0, media descriptor["+i+"] got a Port=0, " +
                            "deletion of media accepted.");
                } else if (media.getUpdateState()
                        == Media.UPDATE_MODIFIED) {
                    // Update the current media-info
                    media
                            .setMediaDescriptors((MediaDescriptorImpl[]) ((MediaProposalImpl) media
                                    .getProposal()).getMediaDescriptors());
                    media.setUpdateState(Media.UPDATE_UNCHANGED);

                    // A failure here rejects the whole answer, even though earlier positions may
                    // already have been applied.
                    try {
                        // Set up media based on accepted parameters
                        media
                                .setParametersFromMediaAnswer(answerMediaDescriptor);
                    } catch (IOException e) {
                        Log.debug(
                                "SessionImpl.handleInviteMediaAnswer() "
                                        + "Exception when trying to apply " +
                                                "media changes, media not supported", e);
                        return false;                        
                    }
                } else {
                    // Unchanged active media, and removed media answered with a non-zero port,
                    // keep running.
                    Log.debug("handleInviteMediaAnswer:Media["
                            + answerMediaDescriptor.getType()
                            + "] on port: [" + answerMediaDescriptor.getPort()
                            + "] already running");
                }
            } else {
                // Newly offered media, now in Media.STATE_PENDING, take the negotiated parameters
                // from the answer. preprocessOfferedMedia activates them after the ACK.
                try {
                    media
                            .setParametersFromMediaAnswer(answerMediaDescriptor);
                } catch (IOException e) {
                    Log.debug(
                            "SessionImpl.handleInviteMediaAnswer() "
                                    + "Exception when trying to apply " +
                                            "media changes, media not supported", e);
                    return false;                        
                }
            }

        }
        // Every position passed its checks and the answer is accepted.
        return true;
    }

    /**
     * @see javay.microedition.ims.core.Session#createReference
     */
    public synchronized Reference createReference(String referToUserId, String method) {
        // Creates an outgoing reference inside this session's dialog. It also becomes the
        // session's current reference, so NOTIFY requests in the dialog are passed to it.
        Log.debug("Session.createReference()");
        // A reference needs an established dialog, so any other state throws.
        if (state != STATE_ESTABLISHED) {
            throw new IllegalStateException(
                    "SessionImpl.createReference(), "
                            + "state must be STATE_ESTABLISHED"
                            + ", state: " + sessionStateToSring(state));
        }
        // Both the target and the method are validated before anything is created, so a rejected
        // call leaves the current reference unchanged.
        if (referToUserId == null || !ValidatorUtil.isValidUserId(referToUserId)) {
            throw new IllegalArgumentException("Invalid referToUserId: " + referToUserId);
        }
        if (method == null || !ValidatorUtil.isValidReferenceMethod(method)) {
            throw new IllegalArgumentException("Invalid referencemethod: " + method);
        }
        // Replaces any earlier reference of this session.
        reference = new ReferenceImpl(getService(), this.dialog,
                getLocalUserId(), getRemoteUserId(), referToUserId, true,
                method);
        return reference;
    }

    /*
     * Sets the reference of this session and whether its events are sent
     * automatically.
     */
    public synchronized void initReferral(ReferenceImpl reference, boolean automaticEvents) {
        // Attaches the reference that caused this session. With automaticEvents true, INVITE
        // responses are sent to it as progress events until the first final response.
        Log.debug("SessionImpl.initReferral():" + reference);
        this.reference = reference;
        this.automaticReferEvents = automaticEvents;
    }

    /**
     * @see javay.microedition.ims.core.Session#getSessionDescriptor
     */
    public synchronized  SessionDescriptor getSessionDescriptor() {
        // Returns the live descriptor object. After an incoming offer this is the one handleInvite
        // built, not the one the constructor made.
        return this.sessionDescriptor;
    }

    /*
     * Passes a received reference on to the listener.
     */
    public synchronized  void handleReferRequest(ReferenceImpl refer) {
        // Only forwards to the listener. The reference was created and stored elsewhere.
        notifyReferenceReceived(refer);
    }
    
    /*
     * Tells whether any media of an established session awaits an update.
     */
    public synchronized boolean hasPendingUpdate() {
        // Outside STATE_ESTABLISHED this always returns false. Inside it, new media in
        // Media.STATE_INACTIVE, or active media marked modified or removed, count as pending.
        Log.debug("SessionImpl.hasPendingUpdate(), sessionState: "
                        + sessionStateToSring(state));
        boolean pendingUpdates = false;
        if (state == STATE_ESTABLISHED) {
            // Check if any Media is pending
            for (int i = 0; i < mediaList.size(); i++) {
                MediaImpl tempMedia = (MediaImpl) mediaList.elementAt(i);
                // For example, a single active media marked Media.UPDATE_REMOVED counts as
                // pending, but a media in Media.STATE_PENDING does not.
                if (tempMedia.getState() == Media.STATE_INACTIVE
                        || (tempMedia.getState() == Media.STATE_ACTIVE && 
                            tempMedia.getUpdateState() != Media.UPDATE_UNCHANGED)) {
                    pendingUpdates = true;
                }
            }
        } 
        return pendingUpdates;
    }

    /**
     * @see javay.microedition.ims.core.Session#createCapabilities
     */
    public synchronized Capabilities createCapabilities() {
        // Capability queries are sent to the remote user of an established session only.
        Log.debug("SessionImpl.createCapabilities()");

        // Ensure we are in correct state
        if (state != STATE_ESTABLISHED) {
            throw new IllegalStateException(
                    "SessionImpl.createCapabilities(), "
                            + "state must be STATE_ESTABLISHED"
                            + ", state: " + sessionStateToSring(state));
        }

        // Built from the session's local and remote user ids. The final argument marks it as
        // created from a session.
        return new CapabilitiesImpl(getService(), getLocalUserId(),
                getRemoteUserId(), true);
    }

    /**
     * @see javay.microedition.ims.core.Session#createMedia
     */
    public synchronized Media createMedia(String type, int direction)
            throws ImsException {
        // Checks the state, the type and the direction, then creates the media bound to the local
        // host address and appends it to mediaList. It stays in Media.STATE_INACTIVE until the
        // next start() or update() offers it.
        Log.debug("SessionImpl.createMedia() : type = " + type
                        + ", direction = " + direction);

        // Media can be added only before start() or to an established session, where update()
        // sends it.
        if (state != STATE_INITIATED && state != STATE_ESTABLISHED) {
            throw new IllegalStateException(
                    "SessionImpl.createMedia(), "
                            + "state must be STATE_INITIATED or STATE_ESTABLISHED"
                            + ", state: " + sessionStateToSring(state));
        }
        if (type == null) {
            throw new IllegalArgumentException("invalid media type");
        }
        // Only these three type names are accepted. Any other string is rejected before the media
        // factory is called.
        if (!"BasicUnreliableMedia".equals(type) && !"BasicReliableMedia".equals(type) && !"FramedMedia".equals(type)) {
            throw new IllegalArgumentException("Not supported media type");
        }
        if (!ValidatorUtil.isValidMediaDirection(direction)) {
            throw new IllegalArgumentException(
                    "Direction argument is invalid");
        }
        // The factory gets the local host address so the media's descriptors carry it in their
        // connection data.
        MediaImpl media = MediaImpl.createMedia(type, 
                this.localHostAddress, direction);

        // A null result from the factory is reported as ImsException instead of adding a missing
        // media.
        if (media == null) {
            throw new ImsException("MediaType could not be created");
        }
        // Added after all checks pass, so a failed call leaves mediaList unchanged.
        addMedia(media);
        return media;
    }

    /**
     * @see javay.microedition.ims.core.Session#terminate
     */
    public synchronized void terminate() {
        // Ends the session in the way its current state requires: directly, through CANCEL or 488
        // followed by helper threads, or through BYE. Media are terminated first in every state,
        // and SIP failures force STATE_TERMINATED.
        Log.debug("SessionImpl.terminate(), sessionState: "
                        + sessionStateToSring(state));
        
        // Slot 8 is cleared before any CANCEL or BYE, so the stored messages belong to this
        // termination.
        clearPrevious(8);

        // Runs before the switch, so media stop even when the session is already terminating or
        // terminated.
        terminateAllMedia();
        try {
            switch (state) {
            // Terminate from INITIATED state:
            case STATE_INITIATED:
                // Put Session in TERMINATED state
                state = STATE_TERMINATED;
                break;
            // In STATE_NEGOTIATING we either wait for our own INVITE to be answered or hold an
            // offer not yet answered. The two need different ways to end.
            case STATE_NEGOTIATING:
                // Put the session in TERMINATING state
                state = STATE_TERMINATING;
                // Originated by ourselves?
                if (this.originated) {
                    // Our own INVITE is still open. The helper thread is started here and the
                    // method returns with the state at STATE_TERMINATING.
                    CancelInviteThread ct = new CancelInviteThread(this);
                    ct.start();
                } else {
                    // Send 488 NOT ACCEPTABLE HERE to INVITE
                    MessageImpl response = (MessageImpl) getNextResponse();
                    // A received INVITE is refused with 488 sent as the reply to the INVITE in
                    // slot 6, and the helper thread takes over from there.
                    response.setStatusCode(StatusCode.SC_488_NOT_ACCEPTABLE_HERE);
                    MessageImpl request = (MessageImpl) getPreviousRequest(6);
                    sendResponseTo(request);
                    // Wait for ACK and then send BYE
                    CancelRejectThread crt = new CancelRejectThread(this, this);
                    crt.start();
                }
                break;
            // A 200 OK was already sent and its ACK is awaited. The helper thread started here
            // continues the termination.
            case STATE_ESTABLISHING:
                // Put session in TERMINATING state
                state = STATE_TERMINATING;
                // Wait for ACK for INVITE and then send BYE
                EstablishingTerminateThread eestt = new EstablishingTerminateThread(this);
                eestt.start();
    
                break;
            // An established session only needs a BYE. The 200 OK to it reaches handleByeResponse,
            // which sets STATE_TERMINATED.
            case STATE_ESTABLISHED:
                // Send BYE Request
                state = STATE_TERMINATING;
                sendBye();
                break;
            // updatePending tells whether the open re-INVITE is ours, handled by a helper thread,
            // or the peer's, refused with 488 and followed by BYE.
            case STATE_RENEGOTIATING:
                // Put session in TERMINATING state
                state = STATE_TERMINATING;
                // Did we send the update ourselves?
                if (this.updatePending) {
                    CancelUpdateThread cut = new CancelUpdateThread(this);
                    cut.start();
                } else {
                    // Send 488 NOT ACCEPTABLE HERE to re-INVITE
                    // and then BYE
                    MessageImpl request = (MessageImpl) getPreviousRequest(7);
                    MessageImpl response = (MessageImpl) getNextResponse();
                    response.setStatusCode(StatusCode.SC_488_NOT_ACCEPTABLE_HERE);
                    sendResponseTo(request);
                    sendBye();
                }

                break;
            // Our 200 OK to a re-INVITE is waiting for its ACK, so this case is handed to a helper
            // thread like STATE_ESTABLISHING.
            case STATE_REESTABLISHING:
                // Put session in TERMINATING state
                state = STATE_TERMINATING;
                //Wait for ACK for INVITE and then send BYE
                ReestablishingTerminateThread rest = new ReestablishingTerminateThread(this);
                rest.start();
                break;
            // Already ending or ended. Apart from terminating media again, nothing happens.
            case STATE_TERMINATING:
            case STATE_TERMINATED:
                break;
            // An unknown state is forced to terminated without sending anything.
            default:
                state = STATE_TERMINATED;
                break;
            }
            Log.debug("SessionImpl.terminate(), sessionState:  "
                            + sessionStateToSring(state));
        } catch (SipException ex1) {
            Log.error("SessionImpl.terminate(): SipException", ex1);
            terminateAllMedia();
            state = STATE_TERMINATED;
            return;
        } catch (IOException ex2) {
            Log.error("SessionImpl.terminate(): IOException", ex2);
            terminateAllMedia();
            state = STATE_TERMINATED;
            return;
        }
    }

    // Sends a CANCEL for the previous request of the given type, if one was sent.
    private synchronized void sendCancel(int messagetype) throws IOException {
        // Sends a CANCEL for the request stored in the given slot, with this session as the
        // listener for its response. Nothing is sent when the slot is empty.
        SipClientConnection cancelServerCallback = null;
        Log.debug("SessionImpl.sendCancel(), metod: " + messagetype);
        // An empty slot means no request of that kind was sent, so there is nothing to cancel.
        MessageImpl invite = (MessageImpl) getPreviousRequest(messagetype);
        if (invite == null) {
            Log.debug("SessionImpl.sendCancel(): No request sent, skipping cancel.");
            return;
        }

        // The CANCEL must come from the same client transaction as the request, so it is derived
        // from that request's connection.
        SipClientConnection scc = (SipClientConnection) invite.getConnection();
        cancelServerCallback = scc.initCancel();
        cancelServerCallback.setHeader("Content-Length", "0");
        // Registering this session routes the 200 to the CANCEL through notifyResponse to
        // handleCancelResponse.
        cancelServerCallback.setListener(this);
        cancelServerCallback.send();
        
        // Store the sent message as a CANCEL
        invite = MessageImpl.createSentMessage(
                getService().getAppConfig(), cancelServerCallback, new byte[0]);
        // The sent CANCEL, with an empty body, replaces the cancelled request in slot 8.
        addPreviousRequest(8, invite);

        Log.debug("SessionImpl.sendCancel() : CANCEL sent, exiting..");
    }

    // Sends a BYE within the dialog of the session.
    private synchronized void sendBye() throws IOException {
        // Sends a BYE inside the dialog with the local user as asserted identity and stores it in
        // slot 8. Send failures reach the caller as IOException.
        Log.debug("SessionImpl.sendBye()");
        MessageImpl byeRequest = (MessageImpl) getNextRequest();
        byeRequest.setMethod("BYE");
        // The BYE carries the local user id as its P-Asserted-Identity.
        byeRequest.setHeaderInternal("P-Asserted-Identity", getLocalUserId());
        // Sent on the session's dialog. The 200 OK in response reaches handleByeResponse.
        sendDialogRequest();
        // Store previous request (BYE)
        addPreviousRequest(8, byeRequest);
        // Done, session terminating
        Log.debug("SessionImpl.sendBye() : BYE sent, exiting..");
    }

    /**
     * Moves media just offered from Media.STATE_INACTIVE to Media.STATE_PENDING after a successful
     * send, so it is not offered again and can be activated once the answer is accepted.
     */
    private void activatePendingMedia() {
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl m = (MediaImpl)mediaList.elementAt(i);
            if ( m.getState() == Media.STATE_INACTIVE ) {
                m.setState(Media.STATE_PENDING);
            }
        }
        
    }

    /**
     * Every media, whatever its state, is set to Media.STATE_DELETED and post-processed. The media
     * stays in the list.
     */
    private synchronized void terminateAllMedia() {
        // Called on every path that ends a session, and at the start of terminate().
        for (int i = 0; i < mediaList.size(); i++) {
            MediaImpl m = (MediaImpl) mediaList.elementAt(i);
            m.setState(Media.STATE_DELETED);
            m.postprocessMedia();
        }
    }
    
    private synchronized void updateDialog(SipServerConnection serverConnection) {
        // Only the first dialog is kept and registered. Later calls do nothing once a dialog is
        // known.
        if (this.dialog == null) {
            this.dialog = serverConnection.getDialog();
            if (this.dialog != null) {
                // Register the dialog so that requests within it
                // are delivered to this session.
                registerDialog(this.dialog, this);
            }
        }
    }

    /**
     * Each notifier calls the listener only when one is set and logs any exception it throws, so
     * faulty application code cannot break SIP handling. The call runs while this session's lock
     * is held, so a listener calling back into the session from the same thread re-enters without
     * blocking.
     */
    private synchronized void notifyStartFailed() {
        if (listener != null) {
            try {
                listener.sessionStartFailed(this);
            }catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
                // Ignore exceptions from the application
            }
        }
    }

    /**
     * Reports a failed update. The session is back in STATE_ESTABLISHED whenever this is called.
     */
    private synchronized void notifyUpdateFailed() {
        if (listener != null) {
            try {
                listener.sessionUpdateFailed(this);
            }catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
                // Ignore exceptions from the application
            }
        }
    }

    /**
     * Reports the end of the session, whether by BYE, CANCEL, 487 or a 488 to our first INVITE.
     */
    private synchronized void notifyTerminated() {
        if (listener != null) {
            try {
                listener.sessionTerminated(this);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
                // Ignore exceptions from the application
            }
        }
    }

    /**
     * Reports a completed renegotiation, either after our re-INVITE's 200 OK or after the ACK to
     * our answer.
     */
    private synchronized void notifyUpdated() {
        if (listener != null) {
            try {
                listener.sessionUpdated(this);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
                // Ignore exceptions from the application
            }
        }
    }

    /**
     * Reports a session that reached STATE_ESTABLISHED for the first time.
     */
    private synchronized void notifyStarted() {
        if (listener != null) {
            try {
                listener.sessionStarted(this);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
                // Ignore exceptions from the application
            }
        }
    }

    /**
     * Reports the first 180 to our INVITE. Repeats are filtered by alertingNotified.
     */
    private synchronized void notifyAlerting() {
        if (listener != null) {
            try {
                listener.sessionAlerting(this);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }
    }
    
    /**
     * Asks the application to accept() or reject() the re-INVITE that handleReInviteRequest
     * stored.
     */
    private synchronized void notifyUpdateReceived() {
        if (listener != null) {
            try {
                listener.sessionUpdateReceived(this);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }
    }

    /**
     * Hands a reference received in this session to the listener.
     */
    private synchronized void notifyReferenceReceived(ReferenceImpl refer) {
        if (listener != null) {
            try {
                listener.sessionReferenceReceived(this, refer);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
                // Ignore exceptions from the application
            }
        }
    }
    
    /**
     * Turns a session state constant into its name for log messages. Values outside the eight
     * known states give "UNKNOWN".
     */
    public static synchronized String sessionStateToSring(int state) {
        switch (state) {
        case STATE_INITIATED:
            return "STATE_INITIATED";
        case STATE_NEGOTIATING:
            return "STATE_NEGOTIATING";
        case STATE_ESTABLISHING:
            return "STATE_ESTABLISHING";
        case STATE_ESTABLISHED:
            return "STATE_ESTABLISHED";
        case STATE_RENEGOTIATING:
            return "STATE_RENEGOTIATING";
        case STATE_REESTABLISHING:
            return "STATE_REESTABLISHING";
        case STATE_TERMINATING:
            return "STATE_TERMINATING";
        case STATE_TERMINATED:
            return "STATE_TERMINATED";
        }
        return "UNKNOWN";
    }
    
    /**
     * Closes the connection a message was sent on. A close failure is logged and ignored, so
     * response paths carry on.
     */
    private static void closeConnection(MessageImpl message){
        SipConnection sc = message.getConnection();
        try {
            sc.close();
        } catch (IOException ex3) {
            Log.error("Couldn't close SipConnection, ignoring");
        }
    }

    // Called by the terminate threads, which run outside the session's own methods.
    static boolean isProvisionalReceived(SessionImpl session) {
        // These package-level static helpers let the terminate threads read and change session
        // fields and send CANCEL or BYE from outside the class.
        return session.provisionalResponseReceived;
    }

    static boolean isAckReceived(SessionImpl session) {
        return session.ackReceived;
    }

    static void setTerminating(SessionImpl session, boolean terminating) {
        session.terminating = terminating;
    }

    static void setAckPending(SessionImpl session, boolean ackPending) {
        session.ackPending = ackPending;
    }

    /**
     * Changes the state directly, with no notification and no media changes.
     */
    static void setState(SessionImpl session, int state) {
        session.state = state;
    }

    /**
     * Same pending-media abort that reject() uses for a re-INVITE.
     */
    static void abortPendingMedia(SessionImpl session) {
        session.abortPendingMedia();
    }

    /**
     * Sends a BYE on the session's dialog. IOException reaches the calling thread.
     */
    static void sendBye(SessionImpl session) throws IOException {
        session.sendBye();
    }

    /**
     * The int is the slot of the request to cancel, passed to sendCancel unchanged.
     */
    static void sendByMethod(SessionImpl session, int method) throws IOException {
        session.sendCancel(method);
    }
}
