package com.ericsson.jme.ims.util.sdp;

/**
 * Thrown when a session description cannot be parsed.
 */
public class SDPParseException extends Exception {

    public SDPParseException(String message) {
        super(message);
    }
}
