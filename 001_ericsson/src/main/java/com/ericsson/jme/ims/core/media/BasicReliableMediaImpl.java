/*
 * Implements a TCP media stream whose connection role is negotiated through a "setup:" attribute
 * on its single media descriptor. One constructor builds that descriptor for a local offer, which
 * takes the active role. The other mirrors an incoming offer, reversing its direction and taking
 * the opposite role. applySetupMode writes the attribute and opens a listening server socket for
 * the passive and actpass roles, and setParametersFromMediaAnswer settles an actpass role once an
 * answer arrives. preprocessMedia then reads the attribute to either dial the remote URL or accept
 * on the server socket, the stream getters hand out the result, and postprocessMedia closes
 * everything.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnectionNotifier;

import javay.microedition.ims.core.media.BasicReliableMedia;
import javay.microedition.ims.core.media.BasicReliableMediaListener;

public class BasicReliableMediaImpl extends MediaImpl implements BasicReliableMedia
{
    /**
     * Non-null only after applySetupMode opened a listener for the passive or actpass role; it is
     * dropped when the role is re-applied, when preprocessMedia connects actively, or on teardown.
     */
    private ServerSocketConnection serverConnection;
    /**
     * Created by preprocessMedia, either by connecting out in the active role or by accepting in
     * the passive role; both streams below come from it.
     */
    private SocketConnection socketConnection;
    private InputStream inputStream;
    private OutputStream outputStream;

    public BasicReliableMediaImpl(String localIp, int direction) throws IOException
    {
        super();

        Log.debug("Creating BasicReliableMedia");

        // A new local descriptor starts with empty media type and format, port 0, TCP transport
        // and no attributes; only the local IP and direction are filled in.
        MediaDescriptorImpl mediaDescriptor = new MediaDescriptorImpl(
                this, "", 0, "TCP", "", localIp, new String [] {});

        mediaDescriptor.setMediaDirection(direction);
        setSingleMediaDescriptor(mediaDescriptor);
        // A locally created offer always starts in the active role, so no listening socket is
        // opened and the port is set to 9.
        applySetupMode(1);
    }

    public BasicReliableMediaImpl(String localIp, MediaDescriptorImpl offeredMedia)
    	throws IOException
    {
        super();

        Log.debug("Creating BasicReliableMedia");

        // The answering side takes the role opposite the offer: an offered passive endpoint makes
        // this side active (1), and any other offer, whether active, actpass or without a setup
        // attribute, makes it passive (2) and opens a listener.
        int setupMode;
        if(offeredMedia.containsAttribute("setup:passive")) {
            setupMode = 1;
        }
        else {
            setupMode = 2;
        }

        // The copy is retargeted to this media, forced to TCP, its direction reversed through
        // getOppositeDirection, and the offerer's address replaced by the local IP.
        MediaDescriptorImpl mediaDescriptor = offeredMedia.createCopy();
        mediaDescriptor.setMedia(this);
        mediaDescriptor.setTransport("TCP");
        int dir = MediaImpl.getOppositeDirection(offeredMedia.getMediaDirection());
        mediaDescriptor.setMediaDirection(dir);
        mediaDescriptor.setConnectionAddress(localIp);

        String connectionAddress = offeredMedia.getConnectionAddress();
        // The check comes before the descriptor is installed and before any listener is opened, so
        // a missing address aborts construction without leaving a server socket behind.
        if(connectionAddress == null) {
        	throw new IOException("Unable to set up communication, " +
        			"no connection info found in media descriptor");
        }
        setRemoteUrl(connectionAddress + ":" + offeredMedia.getPort());

        setSingleMediaDescriptor(mediaDescriptor);
        applySetupMode(setupMode);
    }

    // Setup modes: 1 = active, 2 = passive, 3 = actpass
    private void applySetupMode(int specifiedMode) throws IOException
    {
        Log.debug("BasicReliableMediaImpl.setSetupMode() setupMode: " + specifiedMode);

        // Any listener from a previous mode is closed first, so re-applying a mode, as
        // setParametersFromMediaAnswer does, does not leave two server sockets open; a close
        // failure is only logged and the reference is dropped anyway.
        if (serverConnection != null) {
            try {
                serverConnection.close();
            }
            catch(IOException ioe) {
                Log.warn("BasicReliableMediaImpl.setSetupModeInternal() " +
                                          "IOException when closing server connection, ignoring", ioe);
            }
            serverConnection = null;
        }

        String setupModeString;
        if(specifiedMode == 1) {
            // The active side opens no listener, so it advertises port 9 rather than a listening
            // port.
            getMediaDescriptor(0).setPort(9);
            setupModeString = "active";
        }
        else if(specifiedMode == 2) {
            // Passive and actpass both keep a server socket open so that preprocessMedia can later
            // accept on it if the role ends up passive.
            serverConnection = (ServerSocketConnection) openServerConnection( "socket://");
            setupModeString = "passive";
        }
        else if(specifiedMode == 3) {
            serverConnection = (ServerSocketConnection)openServerConnection("socket://");
            setupModeString = "actpass";
        }
        else {
        	// An unknown mode throws after any previous listener has already been closed, leaving
        	// serverConnection null and the descriptor's old setup attribute in place.
        	throw new IllegalArgumentException("setSetupMode(), Invalid mode argument");
        }
        // Earlier setup attributes are removed before the new one is added, so the descriptor
        // carries a single role for preprocessMedia and createMediaProposalBasedOnIncomingOffer to
        // read back.
        getMediaDescriptor(0).removeAllAttributesStartingWith("setup:");
        getMediaDescriptor(0).addAttributeInternal("setup:" + setupModeString);
    }

    public void preprocessMedia() throws IOException
    {
        Log.debug("Connect TCP media, dir = " + getDirection());
        Log.debug("TCP remoteURL: " + getRemoteUrl());

        // The role recorded in the descriptor decides how to connect; the active side dials the
        // remote URL and first drops any listener it no longer needs.
        if(getMediaDescriptor(0).containsAttribute("setup:active")) {
            if(serverConnection != null) {
                try {
                    serverConnection.close();
                    serverConnection = null;
                }
                catch(IOException ioe) {
                        Log.error("Error while closing server socket connection, ignoring", ioe);
                }
            }

            Log.debug("SetupMode = SETUP_MODE_ACTIVE");
            Log.debug("Trying Socket connection");
            socketConnection = (SocketConnection)Connector.open("socket://"+getRemoteUrl());
            Log.debug("Socket connection success!");
            inputStream = socketConnection.openInputStream();
            outputStream = socketConnection.openOutputStream();
            Log.debug("Socket connection accepted");
        }
        else if(getMediaDescriptor(0).containsAttribute("setup:passive")) {
            Log.debug("SetupMode = SETUP_MODE_PASSIVE");
            // acceptAndOpen blocks until the peer connects to the listener opened by
            // applySetupMode, so a peer that never connects stalls this call.
            socketConnection = (SocketConnection)((StreamConnectionNotifier)serverConnection).acceptAndOpen();
            inputStream = socketConnection.openInputStream();
            outputStream = socketConnection.openOutputStream();
            Log.debug("Socket connection accepted");
        }
        else if(getMediaDescriptor(0).containsAttribute("setup:actpass")) {
            Log.debug("SetupMode = ImsBasicReliableMedia.SETUP_MODE_ACTIVE_PASSIVE");
            String error = "Should not be in actpass state!";
            Log.error(error);
            throw new IllegalStateException(error);
        }
        else {
            String error = "Unable to determine setup state, setup attribute missing";
            Log.error(error);
            throw new IllegalStateException(error);
        }
    }

    public void postprocessMedia()
    {
        // Each resource is closed in its own try block, streams first, then the socket, then the
        // listener, so a failure on one is logged and the rest are still closed.
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch(IOException ioe) {
                Log.error("Error while closing input stream, ignoring", ioe);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch(IOException ioe) {
                Log.error("Error while closing output stream, ignoring", ioe);
            }
        }
        if (socketConnection != null) {
            try {
                socketConnection.close();
                socketConnection = null;
            }
            catch(IOException ioe) {
                Log.error("Error while closing socket connection, ignoring", ioe);
            }
        }
        if (serverConnection != null) {
            try {
                serverConnection.close();
                serverConnection = null;
            }
            catch(IOException ioe) {
                Log.error("Error while closing server socket connection, ignoring", ioe);
            }
        }
    }

    public MediaProposalImpl createMediaProposal()
    {
        MediaDescriptorImpl[] descriptors =
            (MediaDescriptorImpl[]) getMediaDescriptors();
        return new BasicReliableMediaProposalImpl(descriptors, getContentType());
    }

    public MediaProposalImpl createMediaProposalBasedOnIncomingOffer(MediaDescriptorImpl[] mediaDescriptors)
    {
        // The superclass builds the answer, then its first descriptor's setup attributes are
        // replaced by this media's own, so the answer states the role chosen in the constructor;
        // e.g. an offer with setup:actpass yields an answer with setup:passive.
        MediaProposalImpl outgoingProposal =
            super.createMediaProposalBasedOnIncomingOffer(mediaDescriptors);

        MediaDescriptorImpl proposalDescriptor = (MediaDescriptorImpl) outgoingProposal.getMediaDescriptors()[0];
        proposalDescriptor.removeAllAttributesStartingWith("setup:");

        MediaDescriptorImpl descriptor = getMediaDescriptor(0);
        String [] attributes = descriptor.getAttributes();

        for(int i = 0; i < attributes.length; i++)
        {
            if(attributes[i].startsWith("setup:"))
            {
                proposalDescriptor.addAttributeInternal(attributes[i]);
            }
        }

        return outgoingProposal;
    }

    public void setParametersFromMediaAnswer(MediaDescriptorImpl mediaAnswer) throws IOException
    {
        String connectionAddress = mediaAnswer.getConnectionAddress();
        if(connectionAddress == null)
        {
        	throw new IOException("Media answer does not contain connection address information");
        }

        // Only an actpass offer needs the answer to fix the role, and this side takes the opposite
        // one: an answer with setup:active makes it passive (2), one with setup:passive makes it
        // active (1). Any other role just updates the remote URL.
        if(getMediaDescriptor(0).containsAttribute("setup:actpass"))
        {
            int setupMode;
        	if(mediaAnswer.containsAttribute("setup:active"))
        	{
                setupMode = 2;
            }
        	else if(mediaAnswer.containsAttribute("setup:passive"))
        	{
                setupMode = 1;
            }
            else
            {
                // An answer naming neither role leaves the actpass negotiation open, so it fails
                // instead of picking a role.
                String message = "Incoming media answer does not contain necessary setup attribute";
                Log.warn("BasicReliableMediaImpl.setParametersFromMediaAnswer() " + message);
                throw new IOException(message);
            }

            applySetupMode(setupMode);
        }

        setRemoteUrl(connectionAddress + ":" + mediaAnswer.getPort());
    }

    public InputStream getInputStream() throws IOException
    {
        // The stream is only handed out in STATE_ACTIVE, and only when the direction is neither
        // DIRECTION_INACTIVE nor DIRECTION_SEND.
        if(getState() != STATE_ACTIVE)
        {
        	throw new IllegalStateException("getInputStream() only allowed when in state STATE_ACTIVE (state = " + getState() + ")");
        }
        if (getDirection() == DIRECTION_SEND || getDirection() == DIRECTION_INACTIVE)
        {
            throw new IllegalStateException("Illegal media direction.");
        }

        // With the right state and direction the stream can still be null if preprocessMedia has
        // not connected, which is reported as an IOException.
        if (inputStream == null)
        {
            throw new IOException("Input stream is not open");
        }
        else
        {
            return inputStream;
        }
    }

    public OutputStream getOutputStream() throws IOException
    {
        // Same checks as getInputStream, except that directions 0 and 1 are the ones that forbid
        // writing.
        if (getState() != STATE_ACTIVE)
        {
            throw new IllegalStateException("Illegal State");
        }
        if (getDirection() == DIRECTION_RECEIVE || getDirection() == DIRECTION_INACTIVE)
        {
            throw new IllegalStateException("Illegal Media direction");
        }

        if(outputStream == null)
        {
            throw new IOException("Output stream is not open");
        }
        else
        {
            return outputStream;
        }
    }

    public void setListener(BasicReliableMediaListener listener){
    	Log.debug("BasicReliableMediaListener is set");
    }

    public void setContentType(String contentType)
    {
        Log.debug("BasicReliableMediaImpl.setContentType called! contentType = " + contentType);
        // The content type can only change in STATE_INACTIVE.
        if (getState() != STATE_INACTIVE)
        {
            throw new IllegalStateException("BasicReliableMedia.setContentType(), " +
                "state must be STATE_INACTIVE, state: " + getState());
        }
        if (!ValidatorUtil.isValidMimeType(contentType))
        {
            throw new IllegalArgumentException("Not a legal content-type");
        }

        // The value is split at the first slash: "text/plain" gives media type "text" and format
        // "plain". A slash at index 0, or none at all, is rejected, and only a successful split
        // marks the media as initiated.
        int indexOfSlash = contentType.indexOf("/");
        if (indexOfSlash > 0)
        {
            String topLevelType = contentType.substring(0, indexOfSlash);
            contentType = contentType.substring(indexOfSlash + 1);

            getMediaDescriptor(0).setMediatype(topLevelType);
            getMediaDescriptor(0).setFormat(contentType);
            setInitiated(true);
        }
        else
        {
            throw new IllegalArgumentException("Unknown format of content type");
        }
    }

    public String getContentType()
    {
        // Returns null unless both halves are set; otherwise it joins them again, so "text" and
        // "plain" give back "text/plain".
        if("".equals(getMediaDescriptor(0).getType()))
        {
            return null;
        }
        if("".equals(getMediaDescriptor(0).getFormat()))
        {
            return null;
        }
        return getMediaDescriptor(0).getType() + "/" + getMediaDescriptor(0).getFormat();
    }
}
