/*
 * Holds one part of a message body: a table of Content-* headers and a byte payload. Header names
 * are stored upper-cased, so setHeader and getHeader match names regardless of case. The payload
 * is either replaced whole through setContent or written through a single BodyPartOutputStream,
 * whose bytes become the content only when that stream is closed. setHeader and
 * openContentOutputStream first check that the owning Message is in state 1, the unsent state.
 * MessageImpl.prepareForSending closes any open stream, so bytes written through it are in place
 * before the message goes out.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javay.microedition.ims.core.Message;
import javay.microedition.ims.core.MessageBodyPart;

public class MessageBodyPartImpl implements MessageBodyPart {

    /**
     * Keys are upper-cased header names and values are the header strings; each name keeps only
     * its most recently set value.
     */
    private Hashtable headers;
    /**
     * Starts as an empty array, so reads before any write return zero bytes rather than null.
     */
    private byte[] content;
    /**
     * Owning message, read only by assertUnsent for its state.
     */
    private Message message;
    /**
     * Set once by openContentOutputStream and never cleared, so each body part allows at most one
     * content stream over its lifetime.
     */
    private OutputStream contentOutputStream = null;
    public MessageBodyPartImpl(Message m) {
        this.message = m;
        headers = new Hashtable();
        content = new byte[0];
    }
    /**
     * Reads the current content array itself rather than a copy; setContent and stream close
     * assign a new array, so an open input stream keeps the bytes it started with.
     */
    public InputStream openContentInputStream() {
        return new ByteArrayInputStream(content);
    }
    public synchronized OutputStream openContentOutputStream()
            throws IOException {
        assertUnsent();
        // A second call always throws, even after the first stream was closed, because the field
        // is never reset to null.
        if (contentOutputStream != null) {
            throw new IOException("Stream already open!");
        }
        contentOutputStream = new BodyPartOutputStream(this);
        return contentOutputStream;
    }
    public void setHeader(String headerKey, String headerValue) {
        if (headerKey == null) {
            throw new IllegalArgumentException("null is not a valid key");
        }
        if (headerValue == null) {
            throw new IllegalArgumentException("null is not a valid value");
        }
        // The prefix check is case-insensitive, so "content-id" passes and "Subject" is rejected
        // before any per-header check.
        if (!headerKey.toUpperCase().startsWith("CONTENT-")) { //$NON-NLS-1$
            throw new IllegalArgumentException("Invalid header, does not start with \"Content-\": " + headerKey); //$NON-NLS-1$
        }
        // Header names not listed below but starting with "Content-" are accepted with any value.
        if ("Content-Transfer-Encoding".equalsIgnoreCase(headerKey)) { //$NON-NLS-1$
            if ("".equals(headerValue)) { //$NON-NLS-1$
                throw new IllegalArgumentException("The empty string is not a valid Content-Transfer-Encoding"); //$NON-NLS-1$
            }
        } else if ("Content-ID".equalsIgnoreCase(headerKey)) { //$NON-NLS-1$
            // Any value is accepted.
        } else if ("Content-Description".equalsIgnoreCase(headerKey)) { //$NON-NLS-1$
            // Any value is accepted.
        } else if ("Content-Disposition".equalsIgnoreCase(headerKey)) { //$NON-NLS-1$
            if ("".equals(headerValue)) { //$NON-NLS-1$
                throw new IllegalArgumentException("The empty string is not a valid Content-Transfer-Encoding"); //$NON-NLS-1$
            }
        } else if ("Content-Type".equalsIgnoreCase(headerKey)) { //$NON-NLS-1$
            if (!ValidatorUtil.isValidMimeType(headerValue)) {
                throw new IllegalArgumentException("Invalid Content-Type, not a valid MIME type: " + headerValue); //$NON-NLS-1$
            }
        }

        // Values are validated before the state check, so on a sent or received message a bad
        // value raises IllegalArgumentException rather than IllegalStateException.
        assertUnsent();
        setHeaderInternal(headerKey, headerValue);
    }
    /**
     * Skips the Content- prefix, per-header and message-state checks and keeps only the null
     * checks; this is the path for filling in parts that are not built by the application.
     */
    public void setHeaderInternal(String headerKey, String headerValue) {
        if (headerKey == null) {
            throw new IllegalArgumentException("null is not a valid key");
        }
        if (headerValue == null) {
            throw new IllegalArgumentException("null is not a valid value");
        }
        headers.put(headerKey.toUpperCase(), headerValue);
    }
    public String getHeader(String headerKey) {
        if (headerKey == null) {
            throw new IllegalArgumentException("Invalid key: null");
        }
        if (!headerKey.toUpperCase().startsWith("CONTENT-")) { //$NON-NLS-1$
            throw new IllegalArgumentException("Invalid header, does not start with \"Content-\": " + headerKey); //$NON-NLS-1$
        }
        // Returns null when the header was never set.
        return (String)headers.get(headerKey.toUpperCase());
    }
    /**
     * Returns the stored header names, upper-cased, in the Hashtable's enumeration order; for
     * example, after setHeader("Content-Type", …) the result holds "CONTENT-TYPE".
     */
    public String[] getAllHeaders() {
        String[] strings = new String[headers.size()];
        Enumeration e = headers.keys();
        int i=0;
        while (e.hasMoreElements()) {
            strings[i++] = (String)e.nextElement();
        }
        return strings;
    }
    public byte[] getContent() {
        return CopyUtil.copy(content);
    }
    public void setContent(byte[] data) {
        // Copies the array, so later changes to the caller's array do not alter this part.
        content = CopyUtil.copy(data);
    }
    /**
     * Closing the stream runs BodyPartOutputStream.close, which moves the written bytes into
     * content; the IOException is wrapped as a RuntimeException so that sending stops.
     */
    public synchronized void prepareForSending() {
        if (contentOutputStream != null) {
            try {
                contentOutputStream.close();
            } catch (IOException e) {
                String errMsg = "Unexpected exception when closing ByteArrayOutputStream"; //$NON-NLS-1$
                Log.error(errMsg, e);
                throw new RuntimeException(errMsg);
            }
        }
    }
    /** Stores what a BodyPartOutputStream wrote as the part's content. */
    static void assignContent(MessageBodyPartImpl part, byte[] data) {
        part.content = data;
    }
    private void assertUnsent() {
        if (message.getState() != Message.STATE_UNSENT) {
            throw new IllegalStateException("Method can only be called on body parts of unsent messages"); //$NON-NLS-1$
        }
    }

    /**
     * {@code ByteArrayOutputStream} that stores the written bytes as the
     * content of its body part when closed.
     */
    /*package visibility*/ static class BodyPartOutputStream extends ByteArrayOutputStream {
        private MessageBodyPartImpl bodyPart;
        private boolean closed = false;
        /*package visibility*/ BodyPartOutputStream(MessageBodyPartImpl bodyPart) {
            this.bodyPart = bodyPart;
        }
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            super.close();
            // The field is assigned directly, so the written bytes replace any content set earlier
            // through setContent.
            bodyPart.content = toByteArray();
        }
    }
}
