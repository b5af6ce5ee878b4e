package com.ericsson.research.warp.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * String helpers for the Warp internals.
 */
public class StringUtil {
    
    public static byte[] toUtfBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
    
    public static String toUtfString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
    
    /**
     * Splits at each separator, keeping empty tokens: "/res" gives ["", "res"].
     */
    public static String[] split(String s, char separator) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
