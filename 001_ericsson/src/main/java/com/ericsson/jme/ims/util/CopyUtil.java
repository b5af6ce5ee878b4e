/*
 * Gives callers new containers they can change without changing the source. Each overload builds a
 * new array, Vector or Hashtable that refers to the same elements.
 */
package com.ericsson.jme.ims.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shallow copies of arrays and collections; null stays null.
 */
public final class CopyUtil {

    private CopyUtil() {
    }

    public static byte[] copy(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    public static String[] copy(String[] data) {
        if (data == null) {
            return null;
        }
        String[] copy = new String[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    public static Vector copy(Vector data) {
        if (data == null) {
            return null;
        }
        // Sizing the copy to the source's size avoids regrowing it while it is filled.
        Vector copy = new Vector(data.size());
        for (int i = 0; i < data.size(); i++) {
            // Elements are added in index order, so the copy keeps the source's order.
            copy.addElement(data.elementAt(i));
        }
        return copy;
    }

    public static Hashtable copy(Hashtable data) {
        if (data == null) {
            return null;
        }
        Hashtable copy = new Hashtable();
        // Each key maps to the same value as in the source. The order of the key walk does not
        // matter for a Hashtable.
        for (Enumeration e = data.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            copy.put(key, data.get(key));
        }
        return copy;
    }
}
