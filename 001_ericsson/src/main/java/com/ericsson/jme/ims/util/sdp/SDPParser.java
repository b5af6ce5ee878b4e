/*
 * Reads a session description line by line into session fields and a list of media descriptors. A
 * variable tracks the latest m= section. Lines of type c=, a= and i= go to the session until the
 * first m= line, and to the latest media after it. Number format errors are turned into
 * SDPParseException, so a bad description surfaces only as that one exception. Types the parser
 * does not handle, such as t=, are skipped, and so is a b= line at session level.
 */
package com.ericsson.jme.ims.util.sdp;

import com.ericsson.jme.ims.core.media.MediaDescriptorImpl;
import com.ericsson.jme.ims.util.StringUtil;

import java.util.Vector;

/**
 * Parses a session description (RFC 4566) into its session-level fields and one
 * MediaDescriptorImpl per m= line. An empty description has no media.
 */
public class SDPParser {

    private String sdpProtocolVersion;
    private String sessionOriginUserName;
    private String sessionId;
    private long sessionVersion;
    private String sessionOriginNetType;
    private String sessionOriginAddressType;
    private String sessionName;
    private String sessionInfo;
    private String sessionConnectionAddress;
    private Vector sessionAttributes = new Vector();
    private Vector mediaDescriptors = new Vector();

    public SDPParser(String sdp) throws SDPParseException {
        // Carriage returns are removed before the split on line feeds, so both CRLF and bare LF
        // line ends are read the same way.
        String[] lines = StringUtil.tokenize(StringUtil.replace(sdp, "\r", ""), '\n');
        // This is null while the session part is being read.
        MediaDescriptorImpl media = null;
        try {
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // Blank lines, such as one after a final line break, are skipped.
                if (line.length() == 0) {
                    continue;
                }
                if (line.length() < 2 || line.charAt(1) != '=') {
                    throw new SDPParseException("Not an SDP line: " + line);
                }
                char type = line.charAt(0);
                String value = line.substring(2);
                if (type == 'm') {
                    // Example: "audio 49170/2 RTP/AVP 0 8" gives port 49170 (the count after the
                    // slash is dropped) and format "0 8", with every field from the fourth on
                    // joined by spaces.
                    String[] f = fields(value, 4);
                    String port = f[1].indexOf('/') == -1 ? f[1] : f[1].substring(0, f[1].indexOf('/'));
                    StringBuffer format = new StringBuffer(f[3]);
                    for (int j = 4; j < f.length; j++) {
                        format.append(' ').append(f[j]);
                    }
                    // A new media starts with the session connection address read so far, and a c=
                    // line inside its own section overrides it.
                    media = new MediaDescriptorImpl(f[0], Integer.parseInt(port), f[2], format.toString(),
                            sessionConnectionAddress, new String[0]);
                    mediaDescriptors.addElement(media);
                } else if (type == 'c') {
                    // The connection address is the third field, after the network type and the
                    // address type.
                    String address = fields(value, 3)[2];
                    if (media == null) {
                        sessionConnectionAddress = address;
                    } else {
                        media.setConnectionAddress(address);
                    }
                } else if (type == 'a') {
                    if (media == null) {
                        sessionAttributes.addElement(value);
                    } else {
                        media.addAttributeInternal(value);
                    }
                } else if (type == 'i') {
                    if (media == null) {
                        sessionInfo = value;
                    } else {
                        media.setMediaTitle(value);
                    }
                } else if (type == 'b' && media != null) {
                    media.addBandwidthInfo(value);
                } else if (type == 'v') {
                    sdpProtocolVersion = value;
                } else if (type == 's') {
                    sessionName = value;
                } else if (type == 'o') {
                    // The o= line must have six fields. Only the first five are kept, and the
                    // sixth, the origin address, is not stored.
                    String[] f = fields(value, 6);
                    sessionOriginUserName = f[0];
                    sessionId = f[1];
                    sessionVersion = Long.parseLong(f[2]);
                    sessionOriginNetType = f[3];
                    sessionOriginAddressType = f[4];
                }
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException included
            throw new SDPParseException(e.getMessage());
        }
    }

    private static String[] fields(String value, int count) throws SDPParseException {
        // Fields are split on single spaces after the value is trimmed at both ends.
        String[] f = StringUtil.tokenize(value.trim(), ' ');
        if (f.length < count) {
            throw new SDPParseException("Too few fields: " + value);
        }
        return f;
    }

    /** An attribute is "name" or "name:value", the name a non-empty word, all on one line. */
    public static boolean isAttributeValid(String attribute) {
        int colon = attribute.indexOf(':');
        String name = colon == -1 ? attribute : attribute.substring(0, colon);
        // Example: "rtpmap:0 PCMU/8000" is valid because the name is "rtpmap", while " x" and ":v"
        // are not.
        return name.length() > 0 && name.indexOf(' ') == -1 && attribute.indexOf('\r') == -1
                && attribute.indexOf('\n') == -1;
    }

    /** Bandwidth info is "type:kilobits", such as "AS:64". */
    public static boolean isValidBandwidthInfo(String bandwidth) {
        int colon = bandwidth.indexOf(':');
        // The type before the colon and the digits after it must both be non-empty, so ":64" and
        // "TIAS:" are rejected.
        if (colon <= 0 || colon == bandwidth.length() - 1) {
            return false;
        }
        for (int i = colon + 1; i < bandwidth.length(); i++) {
            if (!Character.isDigit(bandwidth.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int getMediaCount() {
        return mediaDescriptors.size();
    }

    public MediaDescriptorImpl getMediaDescriptor(int index) {
        // An index outside 0 to getMediaCount() - 1 throws ArrayIndexOutOfBoundsException.
        return (MediaDescriptorImpl) mediaDescriptors.elementAt(index);
    }

    public String getSdpProtocolVersion() {
        return sdpProtocolVersion;
    }

    public String getSessionOriginUserName() {
        return sessionOriginUserName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSessionVersion() {
        return sessionVersion;
    }

    public String getSessionOriginNetType() {
        return sessionOriginNetType;
    }

    public String getSessionOriginAddressType() {
        return sessionOriginAddressType;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    /**
     * This returns the parser's own Vector rather than a copy, so a caller's changes to it show in
     * later calls.
     */
    public Vector getSessionAttributes() {
        return sessionAttributes;
    }
}
