package com.ericsson.research.warp.util;

/**
 * Base64 encoding for the Warp internals.
 */
public class Base64 {
    
    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
