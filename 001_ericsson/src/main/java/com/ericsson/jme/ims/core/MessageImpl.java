/*
 * Models one SIP message in state 1 (unsent), 2 (sent) or 3 (received). An unsent message is built
 * through addHeader, setHeaderInternal and createBodyPart. Headers are kept in a table that maps
 * each upper-cased name to a Vector of values, and headersToSet marks the names whose values
 * replace existing ones rather than being appended. getAllHeadersToSet and getAllHeadersToAdd
 * split that table for code that writes to a SipConnection. Sending goes through
 * prepareForSending, which flushes body-part streams, and then markAsSent, which reloads headers
 * from the connection and moves to state 2. Sent and received messages are filled from a
 * SipConnection: MimeCodec decodes the body parts, and headers listed as readable or writable in
 * AppConfig are copied over. Static tables of read-only and inaccessible names, including
 * single-letter compact forms, guard the public header methods.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.platform.MimeCodec;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javay.microedition.ims.ImsException;
import javay.microedition.ims.core.Message;
import javay.microedition.ims.core.MessageBodyPart;
import javay.microedition.sip.SipConnection;

/**
 * Provides MessageBodyPart and manages headers
 * of Messages, and communicates changes to the SipConnection.
 */
public final class MessageImpl implements Message {
    /**
     * 1 = unsent, 2 = sent, 3 = received, as used by the factory methods; most mutators require 1.
     */
    private int state;
    private Vector bodyParts = new Vector();
    private String method;
    private int statusCode;
    private String reasonPhrase;
    /**
     * Maps an upper-cased header name to a Vector of its values, in the order they were added.
     */
    private Hashtable headers;
    private SipConnection connection;
    /**
     * Upper-cased names set through setHeaderInternal; getAllHeadersToAdd leaves these out.
     */
    private Vector headersToSet;
    private AppConfig appConfig;
    /**
     * When false, getBodyParts hides application/sdp parts; getBodyPartsInternal and getSDP always
     * see them.
     */
    private boolean bodyPartsIncludeSdp = false;
    /**
     * Both tables hold upper-cased names as keys with empty-string values; only key presence is
     * tested.
     */
    private static Hashtable readOnlyHeaders = null;
    private static Hashtable inaccessibleHeaders = null;
    /**
     * Maps a header name, as given and not upper-cased, to the parameter text concatenated so far.
     */
    private Hashtable delayedHeaderParameters;
    static {
        initHeaderTables();
    }

    /**
     * Message Constructor
     * @param state Parameter indicating if this a new, sent or received message.
     */
    public MessageImpl(AppConfig appConfig, int state) {
        this.appConfig = appConfig;
        this.state = state;
        bodyParts = new Vector();
        method = null;
        statusCode = 0;
        reasonPhrase = null;
        headers = new Hashtable();
        delayedHeaderParameters = new Hashtable();
        headersToSet = new Vector();
        connection = null;
    }

    /**
     * Creates an unsent message.
     */
    public static MessageImpl createUnsentMessage(AppConfig appConfig) {
        return new MessageImpl(appConfig, STATE_UNSENT);
    }

    /**
     * Creates a sent message from the given connection and body.
     */
    public static MessageImpl createSentMessage(AppConfig appConfig,
                                                SipConnection connection,
                                                byte[] sdpBytes) throws IOException {

        // Parts are parsed before headers are loaded; both read from the same connection, and
        // loading also stores the connection so that getConnection works afterwards.
        MessageImpl mI = new MessageImpl(appConfig, STATE_SENT);
        mI.parseBodyParts(connection, sdpBytes);
        mI.loadHeadersFromConnection(connection);
        return mI;
    }

    /**
     * Creates a received message.
     * @throws IOException
     */
    public static MessageImpl createReceivedMessage(AppConfig appConfig, SipConnection connection) throws IOException {
        MessageImpl mI = new MessageImpl(appConfig, STATE_RECEIVED);
        // The body is read through ServiceMethodImpl before MIME decoding.
        byte[] body = ServiceMethodImpl.getBodyFromConnection(connection);
        mI.parseBodyParts(connection, body);
        mI.loadHeadersFromConnection(connection);
        return mI;
    }

    /**
     * Searches in the underlying {@code SipConnection} for all the readable
     * and writable headers and stores them.
     */
    private void loadHeadersFromConnection(SipConnection connection) throws IOException {
        // Clearing first means headers added while unsent are replaced by what the connection
        // actually carries.
        headers.clear();

        String[] readableHeaders = appConfig.getReadableHeaders();
        for (int i = 0; i < readableHeaders.length; i++) {
            addHeaderFromConnection(connection, readableHeaders[i]);
        }
        
        String[] writableHeaders = appConfig.getWritableHeaders();
        for (int i = 0; i < writableHeaders.length; i++) {
            addHeaderFromConnection(connection, writableHeaders[i]);
        }

        // Method, status code and reason phrase are also taken from the connection, so values set
        // earlier through setMethod or setStatusCode are replaced.
        method = connection.getMethod();
        statusCode = connection.getStatusCode();
        reasonPhrase = connection.getReasonPhrase();
        this.connection = connection;
    }

    private void addHeaderFromConnection(SipConnection connection, String headerName) {
        if (!headers.containsKey(headerName)) {
            String[] values = connection.getHeaders(headerName);
            // Headers missing from the connection, or present with no values, get no entry, so
            // getHeadersInternal returns an empty array for them.
            if (values != null && values.length > 0) {
                Log.debug("MessageImpl.addHeaderFromConnection() Message header " + //$NON-NLS-1$
                        headerName + " found in connection."); //$NON-NLS-1$
                Vector valuesList = new Vector(values.length);
                for (int i = 0; i < values.length; i++) {
                    Log.debug("MessageImpl.addHeaderFromConnection() Header value: " + values[i]); //$NON-NLS-1$
                    valuesList.addElement(values[i]);
                }
                headers.put(headerName.toUpperCase(), valuesList);
            }
        }
    }

    /**
     * Allows body parts to be changed before we are about to send it.
     * This will only happen when changes to a body part has been done
     * through an OutputStream.
     */
    public final void prepareForSending() {
        // Closing each part's stream here moves its written bytes into content before the message
        // is encoded.
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("A message can only be sent once."); //$NON-NLS-1$
        }

        for (int i=0; i<bodyParts.size(); i++) {
            MessageBodyPartImpl messageBodyPartImpl = (MessageBodyPartImpl)bodyParts.elementAt(i);
            messageBodyPartImpl.prepareForSending();
        }
    }

    /**
     * Marks this message as sent.
     */
    public final void markAsSent(SipConnection connection) throws IOException {
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("A message can only be sent once."); //$NON-NLS-1$
        }
        // Headers are loaded before the state changes, so if loading throws IOException the
        // message stays in STATE_UNSENT.
        loadHeadersFromConnection(connection);
        state = STATE_SENT;
    }

    /**
     * Convenience method for checking if a header is inaccessible.
     * @see #getHeaders(String)
     * @see #addHeader(String, String)
     */
    private static boolean isInaccessibleHeader(String key) {
        return inaccessibleHeaders.containsKey(key.toUpperCase());
    }

    /**
     * {@inheritDoc}
     */
    public final void addHeader(String key, String value) throws ImsException {
        Log.debug("MessageImpl.addHeader()"); //$NON-NLS-1$
        // An empty key is rejected as well as null.
        if ((key == null) || (key.compareTo("") == 0)) { //$NON-NLS-1$
            throw new IllegalArgumentException("Header key and value must not be null"); //$NON-NLS-1$
        }
        if ((value == null) || (value.compareTo("") == 0)) { //$NON-NLS-1$
            throw new IllegalArgumentException("Header value must not be null"); //$NON-NLS-1$
        }

        // Checks run in this order: read-only, inaccessible, then configuration; for example "c",
        // the compact form of Content-Type, is refused as read-only even if AppConfig marks it
        // writable.
        if (readOnlyHeaders.containsKey(key.toUpperCase())) {
            throw new ImsException("Header " + key + " is a read-only header."); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (isInaccessibleHeader(key)) {
            throw new ImsException("Header " + key + " is an inaccessible header."); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (appConfig.isHeaderWritable(key) == false) {
            throw new ImsException("Header " + key + " is not configured to be writable."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        addHeaderInternal(key, value);
    }

    /**
     * Internal method, add a header. Bypasses most validations done
     * in {@link #addHeader(String, String)}.
     */
    public final void addHeaderInternal(String key, String value) {
        // Appends to any existing values; for example, adding "Route" twice stores a two-element
        // Vector under "ROUTE".
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("Headers can only be added to unsent messages."); //$NON-NLS-1$
        }
        Vector headerVector = (Vector)headers.get(key.toUpperCase());
        if (headerVector == null) {
            headerVector = new Vector();
        }
        headerVector.addElement(value);
        headers.put(key.toUpperCase(), headerVector);
    }

    /**
     * Internal method, set a header. Will clear any previous headers
     * of the same name.
     */
    public final void setHeaderInternal(String key, String value) {
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("Headers can only be set on unsent messages."); //$NON-NLS-1$
        }
        // Recording the name keeps it out of getAllHeadersToAdd; any later addHeaderInternal on
        // the same name appends to the set values.
        if (!headersToSet.contains(key.toUpperCase())) {
            headersToSet.addElement(key.toUpperCase());
        }
        // Dropping the old Vector makes addHeaderInternal start a fresh list holding only this
        // value.
        headers.remove(key.toUpperCase());
        addHeaderInternal(key, value);
    }

    /**
     * {@inheritDoc}
     */
    public final MessageBodyPart createBodyPart() {
        Log.debug("MessageImpl.createBodyPart()"); //$NON-NLS-1$
        // The new part keeps a reference to this message and checks its state whenever the part
        // itself is changed.
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("Body parts can only be created in unsent messages."); //$NON-NLS-1$
        }
        MessageBodyPartImpl bodyPart = new MessageBodyPartImpl(this);
        bodyParts.addElement(bodyPart);
        return bodyPart;
    }

    /**
     * {@inheritDoc}
     */
    public final MessageBodyPart[] getBodyParts() {
        final Vector parts;
        // When the flag is set the live Vector is passed to copyInto, so the result still becomes
        // a fresh array.
        if (bodyPartsIncludeSdp) {
            parts = bodyParts;
        } else {
            parts = new Vector();
            for (int i=0; i<bodyParts.size(); i++) {
                MessageBodyPart part = (MessageBodyPart)bodyParts.elementAt(i);
                final String contentType = part.getHeader("Content-Type");
                // Matching is case-insensitive, and a part with no Content-Type header is kept.
                if (!("application/sdp".equalsIgnoreCase(contentType))) {
                    parts.addElement(part);
                }
            }
        }

        // The array's runtime type is MessageBodyPartImpl[], so callers can cast the result to
        // that type.
        MessageBodyPart[] bodyPartsArray = new MessageBodyPartImpl[parts.size()];
        parts.copyInto(bodyPartsArray);
        return bodyPartsArray;
    }

    public final void setGetBodyPartsReturnsSdp(boolean getBodyPartsReturnsSdp) {
        this.bodyPartsIncludeSdp = getBodyPartsReturnsSdp;
    }

    /**
     * Returns all body parts, including SDP parts.
     */
    public final MessageBodyPart[] getBodyPartsInternal() {
        MessageBodyPart[] bodyPartsArray = new MessageBodyPartImpl[bodyParts.size()];
        bodyParts.copyInto(bodyPartsArray);
        return bodyPartsArray;
    }

    /**
     * {@inheritDoc}
     */
    public final String[] getHeaders(String key) throws ImsException {
        Log.debug("MessageImpl.getHeaders()"); //$NON-NLS-1$
        // An empty key throws ImsException here, while addHeader throws IllegalArgumentException
        // for the same input.
        if ((key == null) || (key.compareTo("") == 0)) { //$NON-NLS-1$
            throw new ImsException("key is null or empty"); //$NON-NLS-1$
        } else if (isInaccessibleHeader(key)) {
            throw new ImsException("Header " + key + " is an inaccessible header."); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (appConfig.isHeaderReadable(key) == false) {
            throw new ImsException("Header " + key + " is not configured to be readable."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return getHeadersInternal(key);
    }

    /**
     * Gets headers without applying validations.
     * @see #getHeaders(String)
     */
    public final String[] getHeadersInternal(String key) {
        String[] headerArray;

            // Lookup is by upper-cased name, matching how every insert path stores keys.
            Vector headerValues = (Vector)headers.get(key.toUpperCase());
            if (headerValues != null) {

                headerArray = new String[headerValues.size()];
                headerValues.copyInto(headerArray);
            } else {
                // Absent headers give an empty array, never null.
                headerArray = new String[0];
            }

        return headerArray;
    }

    /**
     *
     * {@inheritDoc}
     */
    public final String getReasonPhrase() {
        Log.debug("MessageImpl.getReasonPhrase()"); //$NON-NLS-1$
        return reasonPhrase;
    }
    /**
     * {@inheritDoc}
     */
    public final int getStatusCode() {
        Log.debug("MessageImpl.getStatusCode()"); //$NON-NLS-1$
        return statusCode;
    }

    /**
     * {@inheritDoc}
     */
    public final String getMethod() {
        Log.debug("MessageImpl.getMethod()"); //$NON-NLS-1$
        return method;
    }

    public final void setMethod(String method) {
        Log.debug("MessageImpl.getMethod()"); //$NON-NLS-1$
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("setMethod() can only be called on unsent messages"); //$NON-NLS-1$
        }
        this.method = method;
    }

    public final void setStatusCode(int statusCode) {
        Log.debug("MessageImpl.getMethod()"); //$NON-NLS-1$
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("setStatusCode() can´t be called on sent/recieved messages"); //$NON-NLS-1$
        }
        this.statusCode = statusCode;
    }

    /**
     * {@inheritDoc}
     */
    public final int getState() {
        return state;
    }

    /**
     * Gets the connection. This connection is the underlying connection,
     * which is used to communicate with the IMS Service.
     */
    public final SipConnection getConnection() {
        // An unsent message has no connection until markAsSent loads headers from one.
        if (connection == null) {
            throw new IllegalStateException("No SIP connection available, has message been sent or received?"); //$NON-NLS-1$
        }
        return connection;
    }

    /**
     * Returns all headers that should be set in the underlying
     * {@code SipConnection}.
     */
    public final String[] getAllHeadersToSet() {
        String[] headersToSetArray = new String[headersToSet.size()];
        headersToSet.copyInto(headersToSetArray);
        return headersToSetArray;
    }

    /**
     * Returns all headers that should be appended to the underlying
     * {@code SipConnection}.
     */
    public final String[] getAllHeadersToAdd() {
        Vector headersToAdd = new Vector();
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Keys are already upper-cased on insert, so this test matches entries in
            // headersToSet.
            if (!headersToSet.contains(key.toUpperCase())) {
                headersToAdd.addElement(key);
            }
        }

        String[] headersToAddArray = new String[headersToAdd.size()];
        headersToAdd.copyInto(headersToAddArray);
        return headersToAddArray;
    }

    /**
     * Parameters are concatenated as raw text with no separator added; for example ";a=1" followed
     * by ";b=2" gives ";a=1;b=2".
     */
    public final void addDelayedHeaderParameters(String headerName, String parameter) {
        if (state != STATE_UNSENT) {
            throw new IllegalStateException("Headers can only be changed on unsent messages."); //$NON-NLS-1$
        }
        // Starts from an empty string for a name seen for the first time.
        String currentParameters = "";
        if (delayedHeaderParameters.containsKey(headerName)) {
            currentParameters = (String)delayedHeaderParameters.get(headerName);
        }
        currentParameters += parameter;
        delayedHeaderParameters.put(headerName, currentParameters);
    }

    /**
     * @return a deep-copy of the Hashtable delayedHeaderParameters.
     */
    public final Hashtable getDelayedHeaderParameters() {
        return CopyUtil.copy(delayedHeaderParameters);
    }

    /**
     * Joins the content of every application/sdp part in part order, with no separator, regardless
     * of bodyPartsIncludeSdp; gives an empty string when there is none.
     */
    public final String getSDP() {
        StringBuffer sdp = new StringBuffer();
        for (int i=0; i<bodyParts.size(); i++) {
            MessageBodyPart part = (MessageBodyPart)bodyParts.elementAt(i);
            final String contentType = part.getHeader("Content-Type");
            if ("application/sdp".equalsIgnoreCase(contentType)) {
                byte[] content = ((MessageBodyPartImpl)part).getContent();
                try {
                    // SDP bytes are decoded as US-ASCII; the runtime must support that charset, so
                    // a failure is turned into a RuntimeException.
                    sdp.append(new String(content, "US-ASCII"));
                } catch (UnsupportedEncodingException e) {
                    String errMsg = "US-ASCII encoding not supported. Should not happen."; //$NON-NLS-1$
                    Log.error(errMsg, e);
                    throw new RuntimeException(errMsg);
                }
            }
        }
        return sdp.toString();
    }

    private void parseBodyParts(SipConnection connection, byte[] messageBody) {
        // Replaces any previous parts; with no Content-Type header the body bytes are ignored and
        // the message has no parts.
        bodyParts = new Vector();

        final String contentType = connection.getHeader("Content-Type"); //$NON-NLS-1$
        if (contentType == null) {
            return;
        }
        // The decoder is given this message.
        MessageBodyPartImpl[] parts = MimeCodec.decodeMessageBodyParts(this, connection, contentType, messageBody);
        for (int i=0; i<parts.length; i++) {
            bodyParts.addElement(parts[i]);
        }
        logBodyParts(bodyParts);
    }

    private static void logBodyParts(Vector bodyParts) {
        for (int i=0; i<bodyParts.size(); i++) {
            MessageBodyPartImpl bodyPart = (MessageBodyPartImpl)bodyParts.elementAt(i);
            Log.debug("--- part " + (i+1) + " ---\n"); //$NON-NLS-1$ //$NON-NLS-2$
            Log.debug("Content-Type: " + bodyPart.getHeader("Content-Type")); //$NON-NLS-1$ //$NON-NLS-2$
            Log.debug("Content-Length: " + bodyPart.getContent().length); //$NON-NLS-1$
            // Content is decoded with the platform default charset, for logging only.
            Log.debug("Content: " + new String(bodyPart.getContent())); //$NON-NLS-1$
            Log.debug("--- end of part ---"); //$NON-NLS-1$
        }
    }

    /**
     * Load header tables, only do this once.
     */
    private static synchronized void initHeaderTables() {
        // Full header names appear next to their single-letter compact forms, so both spellings
        // are blocked.
        String[] readOnlyHeaderArray = new String[] {
                "Accept-Contact",
                "a",
                "Call-ID",
                "i",
                "Contact",
                "m",
                "Content-Length",
                "l",
                "Content-Type",
                "c",
                "CSeq",
                "Event",
                "o",
                "From",
                "f",
                "P-Access-Network-Info",
                "P-Asserted-Identity",
                "P-Associated-URI",
                "P-Preferred-Identity",
                "RAck",
                "Refer-To",
                "Referred-By",
                "Replaces",
                "RSeq",
                "SIP-ETag",
                "SIP-If-Match",
                "To",
                "t",
                "WWW-Authenticate"
        };
        readOnlyHeaders = new Hashtable();
        for (int i=0; i<readOnlyHeaderArray.length; i++) {
            // Stored upper-cased to match the upper-cased lookups in addHeader and
            // isInaccessibleHeader; the empty-string value only fills the slot, since Hashtable
            // does not accept null values.
            readOnlyHeaders.put(readOnlyHeaderArray[i].toUpperCase(), "");
        }

        String[] inaccessibleHeaderArray = new String[] {
                "Authentication-Info",
                "Authorization",
                "Max-Forwards",
                "Min-Expires",
                "Proxy-Authenticate",
                "Proxy-Authorization",
                "Record-Route",
                "Security-Client",
                "Security-Server",
                "Security-Verify",
                "Service-Route",
                "Via",
                "v"
        };
        inaccessibleHeaders = new Hashtable();
        for (int i=0; i<inaccessibleHeaderArray.length; i++) {
            inaccessibleHeaders.put(inaccessibleHeaderArray[i].toUpperCase(), "");
        }
    }
}
