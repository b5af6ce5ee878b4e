/*
 * Runs one MSRP message stream over TCP. A constructor builds the media descriptor, either as a
 * fresh offer or as an answer to an offered descriptor. It then opens a listening server socket
 * and advertises a path URL built from that socket's address. Once the setup role is settled (from
 * the offer, or later by setParametersFromMediaAnswer), preprocessMedia starts a receiver task and
 * a sender task on one TCPConnection and either connects or accepts; postprocessMedia stops both
 * tasks and closes the socket. Each outgoing send is registered in pendingRequests under its
 * message id, and reports, responses and timeouts look it up there to notify the listener.
 * Incoming messages fill three tables keyed by message id, which the receive and query methods
 * read and the two receive methods clear.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.platform.TCPConnection;
import com.ericsson.jme.ims.platform.TCPConnection.SetupMode;
import com.ericsson.jme.ims.platform.TCPConnectionListener;
import com.ericsson.jme.ims.platform.integration.PlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;
import com.ericsson.jme.ims.util.StringUtil;
import com.ericsson.jme.ims.util.ValidatorUtil;
import com.ericsson.jme.ims.util.media.MsrpReceiverTask;
import com.ericsson.jme.ims.util.media.MsrpReport;
import com.ericsson.jme.ims.util.media.MsrpResponse;
import com.ericsson.jme.ims.util.media.MsrpSendRequest;
import com.ericsson.jme.ims.util.media.MsrpSenderTask;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.file.FileConnection;

import javay.microedition.ims.core.media.FramedMedia;
import javay.microedition.ims.core.media.FramedMediaListener;

public class FramedMediaImpl extends MediaImpl implements FramedMedia {
    /**
     * The success and failure report constants share their numbers, so a flag of 1 means "yes" for
     * either kind; registerRequest passes 1 to both setters.
     */
    public static final int REQUEST_SUCCESS_REPORT_YES = 1;
    public static final int REQUEST_SUCCESS_REPORT_NO = 2;
    public static final int REQUEST_FAILURE_REPORT_YES = 1;
    public static final int REQUEST_FAILURE_REPORT_NO = 2;
    public static final int REQUEST_FAILURE_REPORT_PARTIAL = 3;
    public static final int TRANSACTION_SIZE = 2048;
    private ServerSocketConnection serverSocket;
    private String localUrl;
    private FramedMediaListener listener;
    private MsrpReceiverTask receiverTask;
    private MsrpSenderTask senderTask;
    /**
     * Holds outgoing requests under their message id. An entry is added in registerRequest and
     * removed on a success report, on a final non-200 response, or on a timeout while the same
     * request object is still stored.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Filled only by notifyTransferProgress. An id's presence here is what receiveBytes,
     * receiveFile and getContentType check to decide whether a message exists.
     */
    private Hashtable contentTypesById = new Hashtable();
    /**
     * Holds the header tables of received messages (notifyContentReceived) and of sent requests
     * (registerRequest), so getHeader and getExtraHeaders answer for ids in either direction.
     */
    private Hashtable headersById = new Hashtable();
    private Hashtable contentById = new Hashtable();
    /**
     * Set by a constructor and possibly replaced by setParametersFromMediaAnswer; preprocessMedia
     * connects when it is SETUP_ACTIVE and accepts otherwise.
     */
    private SetupMode setupMode;
    private TCPConnection.ConnectionType connectionType;

    /**
     * Builds a new offer that accepts every content type, asks for a new connection and offers the
     * actpass setup role. The port given to the descriptor here is overwritten in initialize.
     */
    public FramedMediaImpl(String localIp, int direction) throws IOException {
        MediaDescriptorImpl mediaDescriptor = new MediaDescriptorImpl("message", 0, "TCP/MSRP", "*", localIp, new String[0]);
        mediaDescriptor.addAttributeInternal("accept-types:*");
        this.connectionType = TCPConnection.ConnectionType.CONNECTION_NEW;
        mediaDescriptor.addAttributeInternal(this.connectionType.toString());
        this.setupMode = SetupMode.SETUP_ACTPASS;
        mediaDescriptor.addAttributeInternal(this.setupMode.toString());
        mediaDescriptor.setMediaDirection(direction);
        this.initialize(mediaDescriptor);
    }

    /**
     * Answers an offer by copying its descriptor and forcing media type, transport and format to
     * the MSRP values before deriving the setup role, the remote path and the direction.
     */
    public FramedMediaImpl(String localIp, MediaDescriptorImpl offeredMedia) throws IOException {
        MediaDescriptorImpl mediaDescriptor = offeredMedia.createCopy();
        mediaDescriptor.setMedia(this);
        mediaDescriptor.setMediatype("message");
        mediaDescriptor.setTransport("TCP/MSRP");
        mediaDescriptor.setFormat("*");
        // Takes the opposite role to the offer: an offered setup:active makes this side passive,
        // and any other setup value, or none at all, makes it active.
        if (mediaDescriptor.containsAttribute("setup:active")) {
            this.setupMode = SetupMode.SETUP_PASSIVE;
        } else {
            this.setupMode = SetupMode.SETUP_ACTIVE;
        }

        // Drops the offered setup attributes so that only this side's chosen role is carried in
        // the answer.
        mediaDescriptor.removeAllAttributesStartingWith("setup:");
        mediaDescriptor.addAttributeInternal(this.setupMode.toString());
        // Mirrors the offered connection type; if the offer carries neither attribute,
        // connectionType keeps its default of null.
        if (mediaDescriptor.containsAttribute(TCPConnection.ConnectionType.CONNECTION_NEW.toString())) {
            this.connectionType = TCPConnection.ConnectionType.CONNECTION_NEW;
        } else if (mediaDescriptor.containsAttribute(TCPConnection.ConnectionType.CONNECTION_EXSTING.toString())) {
            this.connectionType = TCPConnection.ConnectionType.CONNECTION_EXSTING;
        }

        String temp;
        // "path:" is five characters, so substring(5) leaves the bare URL. If the offer carries
        // several path attributes, the last one becomes the remote URL.
        for(int i = 0; i < offeredMedia.getAttributes().length; ++i) {
            temp = offeredMedia.getAttributes()[i];
            if (temp.startsWith("path:")) {
                this.setRemoteUrl(temp.substring(5));
            }
        }

        // The answer's direction is taken from getOppositeDirection applied to the offered
        // direction, not copied from the offer.
        int dir = getOppositeDirection(offeredMedia.getMediaDirection());
        mediaDescriptor.setMediaDirection(dir);
        mediaDescriptor.setConnectionAddress(localIp);
        this.initialize(mediaDescriptor);
    }

    /**
     * Opens the listening socket first because its address and port form the local path URL. If
     * opening fails, an IOException is thrown.
     */
    private void initialize(MediaDescriptorImpl mediaDescriptor) throws IOException {
        this.setSingleMediaDescriptor(mediaDescriptor);

        try {
            this.serverSocket = (ServerSocketConnection)this.openServerConnection("socket://");
        } catch (Exception ex) {
            Log.debug("Catched exception while setting up framed media: " + ex.getMessage());
            ex.printStackTrace();
            throw new IOException("Failed to open server connection: " + ex.getMessage());
        }

        // The session id becomes the last path segment of the local URL, which distinguishes this
        // session on the shared address and port.
        String sessionId = generateSessionId();
        if (mediaDescriptor.containsAttribute("setup:active")) {
            // an active endpoint never accepts connections, so it advertises the discard port
            mediaDescriptor.setPort(9);
        } else {
            mediaDescriptor.setPort(this.serverSocket.getLocalPort());
        }

        this.localUrl = "msrp://";
        this.localUrl = this.localUrl.concat(this.serverSocket.getLocalAddress());
        this.localUrl = this.localUrl.concat(":");
        this.localUrl = this.localUrl.concat(Integer.toString(mediaDescriptor.getPort()));
        this.localUrl = this.localUrl.concat("/");
        this.localUrl = this.localUrl.concat(sessionId);
        this.localUrl = this.localUrl.concat(";tcp");
        // Replaces any path copied from the offer, so the descriptor advertises only this side's
        // URL.
        mediaDescriptor.removeAllAttributesStartingWith("path:");
        mediaDescriptor.addAttributeInternal("path:" + this.localUrl);
        // DIRECTION_INACTIVE is treated as hold.
        this.setHold(this.getDirection() == DIRECTION_INACTIVE);
        this.setInitiated(true);
    }

    /**
     * senderTask is created in preprocessMedia, so this method and sendResponse need that call to
     * have run first.
     */
    public void sendReport(MsrpReport report) {
        this.senderTask.sendMessage(report);
    }

    public void sendResponse(MsrpResponse response) {
        this.senderTask.sendMessage(response);
    }

    public void cancel(String messageId) {
        throw new RuntimeException("Not implemented!");
    }

    // ten random characters out of 0-9, A-Z and a-z
    private static String generateSessionId() {
        byte[] temp = new byte[10];
        SecureRandom rand = new SecureRandom();
        for(int i = 0; i < 10; ++i) {
            // Each draw of 0 to 61 is shifted by range: a draw of 5 becomes 53 ('5'), a draw of 12
            // becomes 67 ('C'), and a draw of 40 becomes 101 ('e').
            int randInt = rand.nextInt(62);
            if (randInt < 10) {
                temp[i] = (byte)(randInt + 48);
            } else if (randInt < 36) {
                temp[i] = (byte)(randInt + 55);
            } else {
                temp[i] = (byte)(randInt + 61);
            }
        }

        return new String(temp);
    }

    public void setListener(FramedMediaListener listener) {
        this.listener = listener;
    }

    /**
     * Unknown ids are ignored, so a second report for an id that was already removed fires
     * nothing. Success is fired before the request is removed and its timer reset.
     */
    public void reportReceived(final String messageId) {
        try {
            if (!this.pendingRequests.containsKey(messageId)) {
                return;
            }

            this.fireDeliverySuccess(messageId);
            MsrpSendRequest msr = (MsrpSendRequest)this.pendingRequests.remove(messageId);
            msr.resetTimer();
        } catch (Exception ex) {
            System.out.println("Catched unexpected exception");
            ex.printStackTrace();
        }

    }

    /**
     * Walks every pending request to find the one that owns the transaction. Requests that do not
     * own it are skipped. 200 reports
     * progress, 413 cancels the send and reports an abort, and any other code ends the request
     * with a delivery failure.
     */
    public void responseReceived(String transactionId, int statusCode) {
        if (this.pendingRequests == null) {
            Log.debug("mediaSent is null in responseReceived()");
        }

        Enumeration e = this.pendingRequests.elements();

        while(e.hasMoreElements()) {
            MsrpSendRequest message = (MsrpSendRequest)e.nextElement();
            if (message == null) {
                Log.debug("Message is null in responseReceived");
            }

            // A request that does not own the transaction is skipped without any change. The
            // owning request's message id drives the listener call that follows.
            if (!message.lookUpTransaction(transactionId)) {
                continue;
            }

            if (statusCode == StatusCode.MSRP_SC_200_OK) {
                try {
                    // The progress numbers come from the request itself: bytes counted up to this
                    // transaction, and its total size.
                    this.fireTransferProgress(message.getMessageId(), message.calcutateTransferredBytes(transactionId), message.getTotalSize());
                } catch (Exception ex) {
                    Log.error("callListenerTransferProgress threw exception", ex);
                }
            } else if (statusCode == StatusCode.MSRP_SC_413_UNDESIRED) {
                Log.debug("FramedMediaImpl::responseReceived Transfer aborted by receiver!");
                // Cancels through the sender task first, and only then drops the request, so no
                // further chunks of that message are queued.
                this.senderTask.cancelMessage(message.getMessageId(), false);
                message.resetTimer();
                this.pendingRequests.remove(message.getMessageId());
                if (this.listener != null) {
                    this.listener.deliveryFailure(this, message.getMessageId(), statusCode, "Transfer aborted by receiver.");
                }
            } else {
                message.resetTimer();
                this.pendingRequests.remove(message.getMessageId());
                this.fireDeliveryFailure(message.getMessageId(), statusCode, "");
            }
        }

    }

    /**
     * Hashtable.contains compares values, so the entry is removed only when this exact request
     * object is still stored. The 408 failure is reported either way, even when the request was
     * already removed.
     */
    public void responseTimeout(MsrpSendRequest sendRequest) {
        if (this.pendingRequests.contains(sendRequest)) {
            this.pendingRequests.remove(sendRequest.getMessageId());
        }

        this.fireDeliveryFailure(sendRequest.getMessageId(), StatusCode.MSRP_SC_408_TIME_OUT, "");
    }

    /**
     * Both tasks listen on the one connection and wait until it is established, however early it
     * connects or accepts. Must run after the setup mode has been negotiated, because that mode
     * chooses between connect and accept.
     */
    public void preprocessMedia() {
        Log.debug("FramedMedia.preprocessMedia(), called");
        this.receiverTask = new MsrpReceiverTask(this);
        this.senderTask = new MsrpSenderTask(this);
        TCPConnection connection = new TCPConnection(this.setupMode, this.getRemoteUrl(), new TCPConnectionListener[]{this.receiverTask, this.senderTask});
        this.senderTask.start();
        this.receiverTask.start();
        // Any mode other than SETUP_ACTIVE accepts on the socket opened in initialize. That
        // includes SETUP_ACTPASS, which the offer constructor sets and which stays in place unless
        // an answer is applied.
        if (this.setupMode == SetupMode.SETUP_ACTIVE) {
            connection.connect();
        } else {
            connection.accept(this.serverSocket);
        }

        Log.debug("FramedMedia.preprocessMedia(), returning");
    }

    /**
     * Each step is null-guarded, so this also runs when preprocessMedia never ran or initialize
     * failed. A failure to close the socket is logged and ignored.
     */
    public void postprocessMedia() {
        if (this.receiverTask != null) {
            this.receiverTask.killThread();
        }

        if (this.senderTask != null) {
            this.senderTask.killThread();
        }

        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ex) {
                Log.error("Failed to close connection, ignoring", ex);
            }
        }

    }

    public MediaProposalImpl createMediaProposal() {
        // The proposal is built from this media's current descriptors and its accepted types, read
        // from the descriptor's accept-types attribute.
        return new FramedMediaProposalImpl((MediaDescriptorImpl[])this.getMediaDescriptors(), this.getAcceptedContentTypes());
    }

    public MediaProposalImpl createMediaProposalBasedOnIncomingOffer(MediaDescriptorImpl[] offeredDescriptors) {
        MediaProposalImpl proposal = super.createMediaProposalBasedOnIncomingOffer(offeredDescriptors);
        MediaDescriptorImpl[] proposalDescriptor = (MediaDescriptorImpl[])proposal.getMediaDescriptors();

        // Reads this media's descriptor at the same index, so this media needs at least as many
        // descriptors as the proposal.
        for(int i = 0; i < proposalDescriptor.length; ++i) {
            proposalDescriptor[i].removeAllAttributesStartingWith("path:");
            proposalDescriptor[i].removeAllAttributesStartingWith("connection:");
            proposalDescriptor[i].removeAllAttributesStartingWith("setup:");
            MediaDescriptorImpl descriptor = this.getMediaDescriptor(i);
            String[] attributes = descriptor.getAttributes();

            // Copies this side's path as it is, but writes fixed values in place of the others:
            // any connection attribute becomes connection:existing and any setup attribute becomes
            // setup:active.
            for(int i1 = 0; i1 < attributes.length; ++i1) {
                if (attributes[i1].startsWith("path:")) {
                    proposalDescriptor[i].addAttributeInternal(attributes[i1]);
                } else if (attributes[i1].startsWith("connection:")) {
                    proposalDescriptor[i].addAttributeInternal("connection:existing");
                } else if (attributes[i1].startsWith("setup:")) {
                    proposalDescriptor[i].addAttributeInternal("setup:active");
                }
            }
        }

        return proposal;
    }

    public void setParametersFromMediaAnswer(MediaDescriptorImpl mediaDescriptor) {
        String[] attributes = mediaDescriptor.getAttributes();

        for(int i = 0; i < attributes.length; ++i) {
            String temp = attributes[i];
            Log.debug("Attr " + i + " " + temp);
            // Matches any attribute that begins with "path" and has a colon after its first
            // character. The text after the first colon is trimmed, so "path: u " yields "u". A
            // later path attribute overrides an earlier one.
            if (temp.startsWith("path")) {
                int index;
                if ((index = temp.indexOf(":")) > 0) {
                    String remoteUrl = temp.substring(index + 1, temp.length()).trim();
                    this.setRemoteUrl(remoteUrl);
                }
            }
        }

        // When the answer takes the active role this side becomes passive; otherwise, even when
        // the answer has no setup attribute, this side becomes active.
        if (mediaDescriptor.containsAttribute(SetupMode.SETUP_ACTIVE.toString())) {
            Log.debug("Setting setup passive");
            this.setupMode = SetupMode.SETUP_PASSIVE;
        } else {
            Log.debug("Setting setup active");
            this.setupMode = SetupMode.SETUP_ACTIVE;
        }

        // After an answer the connection type is always set to existing, whatever the answer said.
        this.connectionType = TCPConnection.ConnectionType.CONNECTION_EXSTING;
    }

    /**
     * Allowed only in STATE_ACTIVE. The content is handed out once, and all three entries are dropped.
     */
    public byte[] receiveBytes(String messageId) throws IOException {
        if (this.getState() != STATE_ACTIVE) {
            throw new IllegalStateException("receiveBytes() only allowed when in state STATE_ACTIVE (state = " + this.getState() + ")");
        } else if (!this.contentTypesById.containsKey(messageId)) {
            throw new IllegalArgumentException("MessageId does not exist");
        } else {
            // All three entries are removed even if no content was stored for the id, in which
            // case the Hashtable lookup gives null.
            byte[] content = (byte[])this.contentById.get(messageId);
            this.contentTypesById.remove(messageId);
            this.headersById.remove(messageId);
            this.contentById.remove(messageId);
            return content;
        }
    }

    public void receiveFile(String messageId, String locator) throws IOException {
        if (messageId == null) {
            throw new IllegalArgumentException("parameter error");
        } else if (locator == null) {
            throw new IOException("Error when storing file, invalid locator: null");
        } else {
            String sender = this.getRemoteUrl();
            PlatformIntegration integration = PlatformIntegrationHandler.getPlatformIntegration();
            // The permission check runs before the id and state checks, so it sees ids that do not
            // exist as well.
            integration.checkReceiveFilePermission(locator, sender);
            if (!this.contentTypesById.containsKey(messageId)) {
                throw new IllegalArgumentException("MessageId does not exist");
            } else if (this.getState() != STATE_ACTIVE) {
                throw new IllegalStateException("receiveFile() only allowed when in state STATE_ACTIVE (state = " + this.getState() + ")");
            } else {
                FileConnection connection = null;
                OutputStream stream = null;

                try {
                    Log.debug("FramedMediaImpl.receiveFile() opening: " + locator);
                    connection = (FileConnection)Connector.open(locator);
                    // An existing file is deleted and created again, so its old content is
                    // replaced rather than appended to.
                    if (connection.exists()) {
                        connection.delete();
                    }

                    connection.create();
                    stream = connection.openOutputStream();
                    stream.write((byte[])this.contentById.get(messageId));
                } catch (IllegalArgumentException ex) {
                    Log.warn("FramedMediaImpl.receiveFile() Error when storing file", ex);
                    throw new IOException("Error when storing file");
                } finally {
                    // The nested finally closes the file connection even if closing the stream
                    // throws.
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } finally {
                        if (connection != null && connection.isOpen()) {
                            connection.close();
                        }
                    }

                }

                this.contentTypesById.remove(messageId);
                this.headersById.remove(messageId);
                this.contentById.remove(messageId);
            }
        }
    }

    public String[] getAcceptedContentTypes() {
        Log.debug("FramedMediaImpl.getAcceptedContentTypes()");
        MediaDescriptorImpl md = this.getMediaDescriptor(0);
        String acceptTypes = null;
        String[] attributes = md.getAttributes();

        for(int i = 0; i < attributes.length; ++i) {
            if (attributes[i].startsWith("accept-types:")) {
                // The prefix "accept-types:" is 13 characters long. Only the first such attribute
                // on descriptor 0 is read.
                acceptTypes = attributes[i].substring("accept-types:".length());
                break;
            }
        }

        // A missing attribute means any type ({"*"}), while an empty value means no type at all.
        // For "accept-types:text/plain image/png", the text after the prefix is passed to
        // StringUtil.tokenize.
        if (acceptTypes == null) {
            return new String[]{"*"};
        } else if ("".equals(acceptTypes)) {
            return new String[0];
        } else {
            String tmpStr = acceptTypes;
            return StringUtil.tokenize(tmpStr);
        }
    }

    public String getContentType(String messageId) {
        String contentType = null;
        if (messageId == null) {
            throw new IllegalArgumentException("getContentType(), Invalid argument");
        } else if (this.contentTypesById.containsKey(messageId)) {
            contentType = (String)this.contentTypesById.get(messageId);
            return contentType;
        } else {
            throw new IllegalArgumentException("getContentType(), Invalid messageId");
        }
    }

    public String getHeader(String messageId, String header) {
        if (null != header && null != messageId) {
            Hashtable messageHash = (Hashtable)this.headersById.get(messageId);
            Object ret;
            if (null == messageHash) {
                throw new IllegalArgumentException("getHeader(), no matching messageId");
            } else {
                // A known message id with an unknown header name returns null rather than
                // throwing.
                ret = messageHash.get(header);
                return (String)ret;
            }
        } else {
            throw new IllegalArgumentException("getHeader(), Invalid argument");
        }
    }

    public String sendBytes(byte[] content, String contentType, String[][] headers) {
        Log.debug("FramedMediaImpl.sendBytes()");
        if (null == content) {
            throw new IllegalArgumentException("sendBytes(), parameter 'content' may not be null");
        } else {
            this.validateSendArguments(contentType, headers);
            MsrpSendRequest request = new MsrpSendRequest(content, contentType, this);
            // The request is registered before it is queued, so a response or report arriving at
            // once finds it in pendingRequests.
            this.registerRequest(headers, request);
            this.senderTask.sendMessage(request);
            Log.debug("FramedMediaImpl.sendBytes(), returning");
            return request.getMessageId();
        }
    }

    public String sendFile(String locator, String contentType, String[][] headers) throws IOException {
        if (locator == null) {
            throw new IOException("Error sending file, invalid locator: null");
        } else {
            String recipient = this.getRemoteUrl();
            PlatformIntegration integration = PlatformIntegrationHandler.getPlatformIntegration();
            // The permission check comes before the state and argument checks in
            // validateSendArguments.
            integration.checkSendFilePermission(locator, recipient);
            Log.debug("SendFile, locator=" + locator);
            this.validateSendArguments(contentType, headers);

            MsrpSendRequest request;
            try {
                request = new MsrpSendRequest(locator, contentType, this);
            } catch (IllegalArgumentException ex) {
                throw new IOException("invalid locator");
            }

            this.registerRequest(headers, request);
            // The message id is returned as soon as the task is started, and the request is
            // already registered under that id.
            FileSendTask fileSendTask = new FileSendTask(this, request);
            fileSendTask.start();
            return request.getMessageId();
        }
    }

    private void registerRequest(String[][] headers, MsrpSendRequest message) {
        // The value 1 is the YES value of both the success-report and the failure-report
        // constants.
        message.setRequestSuccessReportFlag(1);
        message.setRequestFailureReportFlag(1);
        message.setRemoteUrl(this.getRemoteUrl());
        message.setMyUrl(this.localUrl);
        Hashtable headerHash = new Hashtable();
        int i;
        // Null headers give an empty table. A header name given twice keeps its last value,
        // because Hashtable.put replaces the earlier one.
        if (null != headers) {
            for(i = 0; i < headers.length; ++i) {
                headerHash.put(headers[i][0], headers[i][1]);
            }
        }

        this.headersById.put(message.getMessageId(), headerHash);
        message.setExtraHeaders(headerHash);
        this.pendingRequests.put(message.getMessageId(), message);
    }

    public String getLocalUrl() {
        return this.localUrl;
    }

    /**
     * Allowed only in STATE_INACTIVE. Every type is validated before the attribute is
     * replaced, so a bad entry leaves the old list untouched.
     */
    public void setAcceptedContentTypes(String[] acceptedContentTypes) {
        if (this.getState() != STATE_INACTIVE) {
            throw new IllegalStateException("setAcceptedContentTypes() only allowed when in state STATE_INACTIVE (state = " + this.getState() + ")");
        } else if (acceptedContentTypes == null) {
            Log.debug("setAcceptedContentTypes() called with null parameter");
            throw new IllegalArgumentException("setAcceptedContentTypes() called with null parameter");
        } else {
            // Every type is checked before descriptor 0 changes. An empty array passes this check
            // and produces "accept-types:" with no value.
            for(int i = 0; i < acceptedContentTypes.length; ++i) {
                if (!ValidatorUtil.isValidMimeType(acceptedContentTypes[i])) {
                    Log.debug("setAcceptedContentTypes() called with illegal content-type: " + acceptedContentTypes[i]);
                    throw new IllegalArgumentException("setAcceptedContentTypes() called with illegal content-type: " + acceptedContentTypes[i]);
                }
            }

            Log.debug("Parsing of acceptedContentTypes done");
            this.getMediaDescriptor(0).removeAllAttributesStartingWith("accept-types:");
            StringBuffer acceptTypes = new StringBuffer("accept-types:");

            // Joins the types with single spaces, so {"text/plain", "image/png"} becomes
            // "accept-types:text/plain image/png". An empty array gives an empty value, which
            // makes validateSendArguments reject every send.
            for(int i = 0; i < acceptedContentTypes.length; ++i) {
                if (i != 0) {
                    acceptTypes.append(" ");
                }

                acceptTypes.append(acceptedContentTypes[i]);
            }

            this.getMediaDescriptor(0).addAttributeInternal(acceptTypes.toString());
        }
    }

    /**
     * Returns null for an id that has no stored headers.
     */
    public Hashtable getExtraHeaders(String messageId) {
        return (Hashtable)this.headersById.get(messageId);
    }

    /**
     * Checks state, then direction, then headers, then content type. DIRECTION_RECEIVE and
     * DIRECTION_INACTIVE may not send.
     */
    private void validateSendArguments(String contentType, String[][] headers) {
        if (this.getState() != STATE_ACTIVE) {
            throw new IllegalStateException("sending data only allowed when in state STATE_ACTIVE (state = " + this.getState() + ")");
        } else if (this.getDirection() == DIRECTION_RECEIVE) {
            throw new IllegalStateException("Sending data not allowed when media has DIRECTION_RECEIVE");
        } else if (this.getDirection() == DIRECTION_INACTIVE) {
            throw new IllegalStateException("Sending data not allowed when media has DIRECTION_INACTIVE");
        } else {
            int i;
            if (headers != null) {
                for(i = 0; i < headers.length; ++i) {
                    if (headers[i].length != 2) {
                        throw new IllegalArgumentException("sendBytes(), format of parameter 'headers' not correct");
                    }

                    if (!ValidatorUtil.isHName(headers[i][0]) || !ValidatorUtil.isHVal(headers[i][1])) {
                        throw new IllegalArgumentException("sendBytes(), header:'" + headers[i][0] + "', '" + headers[i][1] + "' is invalid");
                    }
                }
            }

            if (!ValidatorUtil.isValidMimeType(contentType)) {
                throw new IllegalArgumentException("Parameter Content-type does not have a legal format");
            } else {
                String[] acceptedContentTypes = this.getAcceptedContentTypes();

                for(i = 0; i < acceptedContentTypes.length && !contentType.equals(acceptedContentTypes[i]); ++i) {
                    ;
                }

                // A type not found in the list is still accepted if the first accepted type is
                // "*". An empty accept list rejects every type.
                if (i >= acceptedContentTypes.length && (acceptedContentTypes.length == 0 || !acceptedContentTypes[0].equals("*"))) {
                    throw new IllegalArgumentException("Trying to send data with non-registered content-type");
                }
            }
        }
    }

    public void notifyTransferProgress(String messageId, int bytesTransferred, int bytesTotal, String contentType) {
        // Only the first progress notice for an id records its content type; later notices keep
        // it. Until this has run, receiveBytes, receiveFile and getContentType reject the id.
        if (!this.contentTypesById.containsKey(messageId)) {
            this.contentTypesById.put(messageId, contentType);
        }

        this.fireTransferProgress(messageId, bytesTransferred, bytesTotal);
    }

    public void notifyContentReceived(String messageId, String contentType, Hashtable messageExtraHeaders, String fileName, byte[] content) {
        // Headers and content replace any earlier entries for the id. The content type is not
        // stored here, and content must be non-null because its length is read.
        this.headersById.put(messageId, messageExtraHeaders);
        this.contentById.put(messageId, content);
        this.fireContentReceived(messageId, contentType, content.length, fileName);
    }

    /**
     * Each fire helper catches exceptions thrown by the listener and logs them, so a failing
     * callback does not propagate into the caller, whether that is a task or responseReceived.
     */
    private void fireTransferProgress(String messageId, int bytesTransferred, int bytesTotal) {
        if (this.listener != null) {
            try {
                this.listener.transferProgress(this, messageId, bytesTransferred, bytesTotal);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }

    }

    private void fireContentReceived(String messageId, String contenttype, int size, String fileName) {
        if (this.listener != null) {
            try {
                this.listener.contentReceived(this, messageId, size, fileName);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }

    }

    private void fireDeliveryFailure(String messageId, int statusCode, String reasonPhrase) {
        if (this.listener != null) {
            try {
                this.listener.deliveryFailure(this, messageId, statusCode, reasonPhrase);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }

    }

    private void fireDeliverySuccess(String messageId) {
        if (this.listener != null) {
            try {
                this.listener.deliverySuccess(this, messageId);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }

    }

    /**
     * Public, unlike the fire helpers, so code outside this class can report a failed receive; a
     * listener exception is logged in the same way.
     */
    public void callContentReceiveFailed(String messageId) {
        if (this.listener != null) {
            try {
                this.listener.contentReceiveFailed(this, messageId);
            } catch (Exception ex) {
                Log.error("Application callback implementation throws exception", ex);
            }
        }

    }

    /**
     * Package-level access to the sender task, which stays null until preprocessMedia has run.
     */
    static MsrpSenderTask getSenderTask(FramedMediaImpl framedMedia) {
        return framedMedia.senderTask;
    }
}
