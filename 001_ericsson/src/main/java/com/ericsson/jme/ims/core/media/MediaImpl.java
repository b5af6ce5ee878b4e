/*
 * Abstract base for one media component of a session. It holds the state, update state, hold and
 * initiation flags, and the descriptors it owns. Factory methods pick a concrete subclass either
 * from a type name or from the transport of the first descriptor in an incoming offer. While
 * inactive, direction and attribute changes apply directly to the descriptors. Once active, they
 * go into a proposal built by the subclass's createMediaProposal, and updateState moves from
 * unmodified (1) to modified (2). openServerConnection opens the transport on a random port and
 * writes that port into every descriptor.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import javay.microedition.ims.core.media.Media;
import javay.microedition.ims.core.media.MediaDescriptor;

public abstract class MediaImpl implements Media {

    /**
     * One generator is shared by all instances and used only to pick ports.
     */
    private static Random random = new Random();
    // 1 = STATE_INACTIVE, 3 = STATE_ACTIVE
    private int state;

    // 1 = UPDATE_UNMODIFIED, 2 = UPDATE_MODIFIED, 3 = UPDATE_REMOVED
    private int updateState;

    private boolean hold;
    private Vector mediaDescriptors;

    /**
     * Pending altered copy, created on the first change made while active; getProposal hands it
     * out only when the media is both active and modified.
     */
    private MediaProposalImpl proposal;
    private boolean initiated = false;

    private String remoteUrl;

    /**
     * New media start inactive and unmodified, with an empty descriptor list.
     */
    protected MediaImpl() {
        state = STATE_INACTIVE;
        updateState = UPDATE_UNCHANGED;
        mediaDescriptors = new Vector();
    }

    /**
     * An unknown type returns null instead of throwing. An IOException from a subclass constructor
     * is logged and rethrown unchecked, so callers need not declare it.
     */
    public static MediaImpl createMedia(String type, String localIp,
            int defaultDirection) {
        try {
            if (type.equals("FramedMedia")) {
                return new FramedMediaImpl(localIp, defaultDirection);
            } else if (type.equals("BasicReliableMedia")) {
                return new BasicReliableMediaImpl(localIp, defaultDirection);
            } else if (type.equals("BasicUnreliableMedia")) {
                return new BasicUnreliableMediaImpl(localIp, defaultDirection);
            } else if (type.equals("StreamMedia")) {
                return new StreamMediaImpl(localIp, defaultDirection);
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.error("Could not create media", e);
            throw new RuntimeException("Could not create media: "+e);
        }
    }

    /**
     * Only the first descriptor's transport decides, compared case-insensitively. For example,
     * "tcp/msrp" yields FramedMediaImpl. Only RTP/AVP stream media receives the whole array. An
     * empty array throws ArrayIndexOutOfBoundsException, and an unknown transport returns null.
     */
    public static MediaImpl createMediaBasedOnIncomingOffer(String localIp,
            MediaDescriptorImpl[] mediaDescriptors) throws IOException {
        Log.debug("createMediaBasedOnIncomingOffered");
        String transport = mediaDescriptors[0].getTransport();
        if (transport.equalsIgnoreCase("TCP")) {
            return new BasicReliableMediaImpl(localIp, mediaDescriptors[0]);
        } else if (transport.equalsIgnoreCase("UDP")) {
            return new BasicUnreliableMediaImpl(localIp, mediaDescriptors[0]);
        } else if (transport.equalsIgnoreCase("TCP/MSRP")) {
            return new FramedMediaImpl(localIp, mediaDescriptors[0]);
        } else if (transport.equalsIgnoreCase("RTP/AVP")) {
            return new StreamMediaImpl(localIp, mediaDescriptors);
        } else {
            return null;
        }
    }

    /**
     * Each element must be a MediaDescriptorImpl or the cast fails. The caller's vector itself
     * becomes the list, so later changes to it affect this media.
     */
    public void setMediaDescriptors(Vector mediaDescriptors) {
        for (int i = 0; i < mediaDescriptors.size(); i++) {
            MediaDescriptorImpl s = (MediaDescriptorImpl) mediaDescriptors
                    .elementAt(i);
            s.setMedia(this);
        }
        this.mediaDescriptors = mediaDescriptors;
    }

    public void setMediaDescriptors(MediaDescriptorImpl[] mediaDescriptors) {
        // Clears and refills the existing Vector rather than replacing it, attaching each
        // descriptor to this media on the way.
        this.mediaDescriptors.removeAllElements();
        for (int i = 0; i < mediaDescriptors.length; i++) {
            mediaDescriptors[i].setMedia(this);
            this.mediaDescriptors.addElement(mediaDescriptors[i]);
        }
    }

    public void setSingleMediaDescriptor(MediaDescriptorImpl mediaDescriptor) {
        MediaDescriptorImpl[] mediaDescrs = {
            mediaDescriptor
        };
        setMediaDescriptors(mediaDescrs);
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public boolean isInitiated() {
        return initiated;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public boolean isHold() {
        return hold;
    }

    public MediaDescriptor[] getMediaDescriptors() {
        // The array is new, but its elements are the same descriptor objects, so edits through
        // them change this media.
        MediaDescriptor[] mediaDescriptors = new MediaDescriptorImpl[this.mediaDescriptors
                .size()];
        this.mediaDescriptors.copyInto(mediaDescriptors);
        return mediaDescriptors;
    }

    public MediaDescriptorImpl getMediaDescriptor(int i)
            throws IndexOutOfBoundsException {
        // Only the upper bound is checked; a negative index reaches elementAt, which throws
        // ArrayIndexOutOfBoundsException.
        if (i >= mediaDescriptors.size()) {
            throw new IndexOutOfBoundsException(
                    "Trying to get non-existant media descriptor, index is "
                            + i + ", there are " + mediaDescriptors.size()
                            + " descriptors in this media");
        }
        return (MediaDescriptorImpl) mediaDescriptors.elementAt(i);
    }

    public int getDirection() throws IndexOutOfBoundsException {
        if (mediaDescriptors.size() == 0) {
            throw new IndexOutOfBoundsException(
                    "Can't get media direction before at least one media descriptor has been set");
        }
        // Direction is read from the first descriptor alone; setDirection writes the same value to
        // every descriptor when inactive.
        MediaDescriptorImpl s = (MediaDescriptorImpl) mediaDescriptors
                .elementAt(0);
        return s.getMediaDirection();
    }

    public void setDirection(final int direction) {
        if (state != STATE_ACTIVE && state != STATE_INACTIVE)
        {
            throw new IllegalStateException(
                    "setDirection() not allowed in state: "+state);
            
        }
        if (direction < 0 || direction > 3)
        {
            throw new IllegalArgumentException("setDirection(), invalid direction");
        }
        
        // Active path. A removed media (UPDATE_REMOVED) silently ignores the change. An unmodified one creates
        // a proposal and becomes modified. A modified one reuses the existing proposal.
        if (state == STATE_ACTIVE) {
            if (updateState == UPDATE_REMOVED) {
                Log.debug("Ignoring attempt to change direction on removed media");
                return;
            }
            if (updateState == UPDATE_UNCHANGED) {
                updateState = UPDATE_MODIFIED;
                proposal = createMediaProposal();
                proposal.setDirectionInternal(direction);
            } else {

                proposal.setDirectionInternal(direction);
            }
        } else {
            // Inactive path, which writes the direction straight into every descriptor.
            for (int i = 0; i < this.mediaDescriptors.size(); i++) {
                MediaDescriptorImpl s = (MediaDescriptorImpl) this.mediaDescriptors
                        .elementAt(i);
                s.setMediaDirection(direction);
            }
        }

    }

    // Directions: 0 = inactive, 1 = receive only, 2 = send only, 3 = send and receive
    public static int getOppositeDirection(int direction) {
        // Swaps send and receive so a direction seen from the far side becomes the local one. For
        // example, an offer of sendonly (2) turns into recvonly (1), while inactive and sendrecv
        // map to themselves.
        switch (direction) {
        case DIRECTION_RECEIVE:
            return DIRECTION_SEND;
        case DIRECTION_SEND:
            return DIRECTION_RECEIVE;
        case DIRECTION_SEND_RECEIVE:
            return DIRECTION_SEND_RECEIVE;
        case DIRECTION_INACTIVE:
            return DIRECTION_INACTIVE;
        default:
            throw new IllegalArgumentException("Invalid direction: "
                    + direction);
        }
    }

    public void setRemoteUrl(String remoteUrl)
    {
        this.remoteUrl = remoteUrl;
    }
    
    public String getRemoteUrl()
    {
        return remoteUrl;
    }
    
    public int getState() {
        return state;
    }

    public void setState(int state) {
        Log.debug("Media.setState(), state: " + state);
        this.state = state;
    }

    public void setUpdateState(int updateState) {
        Log.debug("Media.setUpdateState(), state: " + updateState);
        this.updateState = updateState;
    }

    public Media getProposal() {
        // Both conditions must hold, so a modified update state alone is not enough.
        if (updateState != UPDATE_MODIFIED)
            throw new IllegalStateException(
                    "getProposal(), update state must be UPDATE_MODIFIED, state: "
                            + updateState);
        if (state != STATE_ACTIVE) {
            throw new IllegalStateException(
                    "getProposal(), state must be STATE_ACTIVE, state: " + state);
        }
        return proposal;
    }

    public void setProposal(MediaProposalImpl mediaProposal) {
        proposal = mediaProposal;
    }

    public int getUpdateState() {
        // The update state can be read only while active; other states throw even though the field
        // is set.
        if (state != STATE_ACTIVE) {
            throw new IllegalStateException(
                    "getUpdateState(), state must be STATE_ACTIVE, state: "
                            + state);
        }

        return updateState;
    }

    protected static int generateRandomPort() {
        // Ephemeral port space
        int port = random.nextInt(16384) + 49152;
        return port;
    }

    public abstract MediaProposalImpl createMediaProposal();

    public MediaProposalImpl createMediaProposalBasedOnIncomingOffer(
            MediaDescriptorImpl[] mediaDescriptors) {
        
        // The counts must match because ports are copied by index in the loop below.
        if (mediaDescriptors.length != getMediaDescriptors().length) {
            throw new IllegalArgumentException(
                    "Number of media descriptors do not match");
        }
        MediaProposalImpl mediaProposal = createMediaProposal();
        // The proposal takes the incoming descriptors. Its direction is read from the first one
        // and reversed, then written back across the proposal.
        mediaProposal.setMediaDescriptors(mediaDescriptors);
        int direction;
        int dir = mediaProposal.getDirection();
        direction = getOppositeDirection(dir);

        mediaProposal.setDirectionInternal(direction);

        for (int i = 0; i < mediaProposal.getMediaDescriptors().length; i++) {
            
            MediaDescriptorImpl md1 = (MediaDescriptorImpl) getMediaDescriptors()[i];
            MediaDescriptorImpl md2 = (MediaDescriptorImpl) mediaProposal
                    .getMediaDescriptors()[i];
            
            // Each proposal descriptor gets the local port from the descriptor at the same index,
            // so the answer advertises this side's port instead of the offerer's.
            int port = md1.getPort();
            md2.setPort(port);
        }
        return mediaProposal;
    }

    public void addAttributeToActiveMedia(MediaDescriptorImpl md,
            String attribute) {
        MediaDescriptorImpl s;
        // The descriptor's position here locates its counterpart in the proposal, which relies on
        // the proposal keeping the same order. A descriptor not in this list gives -1, and the
        // array access then throws.
        int descrIndex = mediaDescriptors.indexOf(md);
        // The first change creates the proposal and marks the media modified, and later changes
        // reuse it. In the removed state (UPDATE_REMOVED) nothing happens and nothing is thrown.
        if (updateState == UPDATE_UNCHANGED) {
            proposal = createMediaProposal();
            s = (MediaDescriptorImpl) proposal.getMediaDescriptors()[descrIndex];
            if (s.containsAttribute(attribute)) {
                throw new IllegalArgumentException(
                        "Attribute already set: "
                                + attribute);
            }
            s.addAttributeInternal(attribute); 
            updateState = UPDATE_MODIFIED;
        }
        else if (updateState == UPDATE_MODIFIED) {
            s = (MediaDescriptorImpl) proposal.getMediaDescriptors()[descrIndex];
            if (s.containsAttribute(attribute)) {
                throw new IllegalArgumentException(
                        "Attribute already set: "
                                + attribute);
            }
            s.addAttributeInternal(attribute);
        }
    }

    public void removeAttributeFromActiveMedia(MediaDescriptorImpl md,
            String attribute) {
        MediaDescriptorImpl s;
        // Same index lookup and update-state handling as addAttributeToActiveMedia, but removes
        // instead of adding.
        int descrIndex = mediaDescriptors.indexOf(md);
        if (updateState == UPDATE_UNCHANGED) {
            proposal = createMediaProposal();
            s = (MediaDescriptorImpl) proposal.getMediaDescriptors()[descrIndex];
            if (!s.containsAttribute(attribute)) {
                throw new IllegalArgumentException("Attribute not set: "
                        + attribute);
            }
            s.removeAttributeInternal(attribute);
            updateState = UPDATE_MODIFIED;
        }
        else if (updateState == UPDATE_MODIFIED) {
            s = (MediaDescriptorImpl) proposal.getMediaDescriptors()[descrIndex];
            if (!s.containsAttribute(attribute)) {
                throw new IllegalArgumentException("Attribute not set: "
                        + attribute);
            }
            s.removeAttributeInternal(attribute);
        }
    }

    public abstract void preprocessMedia() throws IOException;

    public abstract void postprocessMedia();

    public abstract void setParametersFromMediaAnswer(
            MediaDescriptorImpl mediaAnswer) throws IOException;

    /**
     * Opens a server connection on a random port appended to the given url
     * and sets that port on all media descriptors.
     *
     * @throws IOException if the connection still fails after the retries
     */
    protected final Connection openServerConnection(String connectionUrl)
            throws IOException {
        // Tries at most 21 times, the first attempt plus 20 retries. The IOException from the last
        // failure is rethrown.
        int retries = 0;
        while (true) {
            int port = generateRandomPort();
            String localUrl = connectionUrl + ":" + port;
            Log.error("MediaImpl.openServerConnection() Attempting to create server on "
                    + localUrl + "...");
            try {
                Connection conn = Connector.open(localUrl);
                // The port is written to the descriptors only after a successful open, so failed
                // attempts leave them unchanged.
                for (int i = 0; i < mediaDescriptors.size(); i++) {
                    MediaDescriptorImpl description = getMediaDescriptor(i);
                    description.setPort(port);
                }
                return conn;
            } catch (IOException e) {
                Log.error("MediaImpl.openServerConnection() IOException when opening connection, port taken?", e);
                if (retries >= 20)
                    throw e;
                retries++;
            }
        }
    }
}
