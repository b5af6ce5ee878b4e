/*
 * Holds one SDP media description (the m= line values plus its b= bandwidth and a= attribute
 * lines) and renders it as SDP text. Edits are gated on the owning media's state. With no media or
 * an inactive one, changes go straight into the local vectors. On active media, attribute changes
 * are handed to the media so they land in its proposal instead. The "Internal" methods skip those
 * gates and are what media and proposal code call directly, while the public add and remove
 * methods refuse attributes starting with "mid:", which setIdTag manages.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.sdp.SDPParser;

import java.util.Vector;

import javay.microedition.ims.core.media.Media;
import javay.microedition.ims.core.media.MediaDescriptor;

public class MediaDescriptorImpl implements MediaDescriptor {
    private String mediaType;

    private int mediaPort;

    private String mediaTransport;

    private String mediaFormat;

    private String mediaTitle = null;

    /**
     * Owner whose state gates edits; null means the descriptor is unattached, so every state check
     * passes.
     */
    private Media media;

    /**
     * Attribute values without the "a=" prefix, kept in insertion order, which is the order
     * createSdp writes them.
     */
    private Vector attributes = new Vector();

    private String connectionAddress;

    /**
     * Bandwidth values without the "b=" prefix.
     */
    private Vector bandwidthInfo;

    public MediaDescriptorImpl(Media media, String mediaType, int mediaPort,
            String mediaTransport, String mediaFormat,
            String connectionAddress, String[] bandwidthInfo) {
        super();
        this.media = media;
        this.mediaType = mediaType;
        this.mediaPort = mediaPort;
        this.mediaTransport = mediaTransport;
        this.mediaFormat = mediaFormat;
        this.connectionAddress = connectionAddress;

        // Elements are copied into a new vector, so later changes to the caller's array do not
        // reach this descriptor. A null array throws NullPointerException here, and the values are
        // not validated as setBandwidthInfo does.
        this.bandwidthInfo = new Vector(bandwidthInfo.length);
        for (int i = 0; i < bandwidthInfo.length; i++) {
            this.bandwidthInfo.addElement(bandwidthInfo[i]);
        }
        Log.debug("MediaDescriptorImpl: Creating mediadescriptor: "
                + mediaType);
    }

    public MediaDescriptorImpl(String mediaType, int mediaPort,
            String mediaTransport, String mediaFormat,
            String connectionAddress, String[] bandwidthInfo) {
        // Without a media the descriptor stays freely editable until setMedia attaches one.
        this(null, mediaType, mediaPort, mediaTransport, mediaFormat,
                connectionAddress, bandwidthInfo);
    }

    // Media states: 1 = STATE_INACTIVE, 3 = STATE_ACTIVE
    public void setMediaTitle(final String title) {
        // The title can change only while the owner is inactive or absent.
        if ((media != null) && (media.getState() != Media.STATE_INACTIVE)) {
            throw new IllegalStateException("Media state must be STATE_INACTIVE");
        }
        if (title == null) {
            throw new IllegalArgumentException("null is not a valid title");
        }
        mediaTitle = title;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void removeAttribute(final String attribute) {
        Log.debug("MediaDescriptorImpl.removeAttribute: " + attribute);
        if (attribute == null) {
            throw new IllegalArgumentException("null is not a valid attribute");
        }

        // Removal is allowed only while the owner is in STATE_INACTIVE or STATE_ACTIVE; any other state
        // throws.
        if ((media != null)
                && ((media.getState() != Media.STATE_INACTIVE) && (media
                        .getState() != Media.STATE_ACTIVE))) {
            throw new IllegalStateException(
                    "Attributes can only bet removed on media in STATE_INACTIVE or STATE_ACTIVE");
        }
        if (attribute.startsWith("mid:")) {
            throw new IllegalArgumentException(
                    "Not authorized to remove attribute " + attribute);
        }

        // On active media the removal is recorded in the media's proposal, so this descriptor's
        // own attribute list stays unchanged.
        if ((media != null) && (media.getState() == Media.STATE_ACTIVE)) {
            ((MediaImpl) media).removeAttributeFromActiveMedia(this, attribute);
        } else {
            if (containsAttribute(attribute)) {
                removeAttributeInternal(attribute);
            } else {
                throw new IllegalArgumentException(attribute
                        + "does not exist");
            }
        }

    }

    public void removeAttributeInternal(final String attribute) {
        if (attribute == null) {
            throw new IllegalArgumentException("null is not a valid attribute");
        }
        // Vector.removeElement drops the first equal element and does nothing if it is absent,
        // which lets setMediaDirection clear attributes that may not be there.
        attributes.removeElement(attribute);

    }

    public void addAttribute(final String attribute) {
        if (attribute == null) {
            throw new IllegalArgumentException("null is not a valid argument");
        }

        if ((media != null)
                && ((media.getState() != Media.STATE_INACTIVE) && (media
                        .getState() != Media.STATE_ACTIVE))) {
            throw new IllegalStateException(
                    "Attributes can only bet set on media in STATE_INACTIVE or STATE_ACTIVE");
        }
        if (attribute.startsWith("mid:")) {
            throw new IllegalArgumentException(
                    "Not authorized to add attribute " + attribute);
        }

        if ((media != null) && (media.getState() == Media.STATE_ACTIVE)) {
            ((MediaImpl) media).addAttributeToActiveMedia(this, attribute);
        } else {
            if (containsAttribute(attribute)) {
                throw new IllegalArgumentException(
                        "Attribute already set: "
                                + attribute);
            } else {
                addAttributeInternal(attribute);
            }
        }
    }

    public void addAttributeInternal(final String attribute) {
        Log
                .debug("MediaDescriptorImpl.addAttributeInternal(): Setting media descriptor attribute: \""
                        + attribute + "\"");
        if (attribute == null) {
            throw new IllegalArgumentException("null is not a valid argument");
        }
        // Format checking is delegated to SDPParser; an attribute it rejects never enters the
        // list.
        if (!SDPParser.isAttributeValid(attribute)) {
            throw new IllegalArgumentException("Attribute is not valid");
        }
        // Duplicates are matched as exact strings, so "sendonly" and "sendonly " count as
        // different attributes.
        if (attributes.contains(attribute)) {
            throw new IllegalArgumentException(attribute
                    + ", already exists");
        }
        attributes.addElement(attribute);
    }

    public String[] getAttributes() {
        // Returns a fresh array; changing it does not alter this descriptor.
        String[] returnString = new String[attributes.size()];
        attributes.copyInto(returnString);
        return returnString;
    }

    public boolean containsAttribute(final String attribute) {
        return attributes.contains(attribute);
    }

    /**
     * The index advances only when nothing was removed, because removeElementAt shifts later
     * elements down. For example, [mid:a, mid:b, x] with "mid:" removes at index 0 twice, then
     * steps past x.
     */
    public void removeAllAttributesStartingWith(final String startOfAttribute) {
        int i = 0;
        while (i < attributes.size()) {
            if (((String) attributes.elementAt(i)).startsWith(startOfAttribute)) {
                attributes.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    public String getMediaDescription() {
        if ((media != null) && (media.getState() == Media.STATE_INACTIVE)) {
            throw new IllegalStateException("state must not be STATE_INACTIVE");
        }
        // Unlike createSdp there is no "m=" prefix. Type "audio", port 5000, transport "RTP/AVP"
        // and format "0" give "audio 5000 RTP/AVP 0", and a null format appears as "null".
        return mediaType + " " + mediaPort + " " + mediaTransport + " "
                + mediaFormat;
    }

    public String[] getBandwidthInfo() {
        String[] result = new String[bandwidthInfo.size()];
        bandwidthInfo.copyInto(result);
        return result;
    }

    public void setBandwidthInfo(final String[] bandwidth) {
        if ((media != null) && (media.getState() != Media.STATE_INACTIVE)) {
            throw new IllegalStateException("state must be STATE_INACTIVE");
        }

        if (bandwidth == null) {
            throw new IllegalArgumentException("Bandwidth info parameter is null");
        }
        else
        {
            // Every entry is validated before any is stored, so a bad entry leaves the previous
            // bandwidth list intact.
            for (int i = 0; i < bandwidth.length; i++)
            {
                if (!SDPParser.isValidBandwidthInfo(bandwidth[i]))
                {
                    throw new IllegalArgumentException("Invalid bandwidth info: "+bandwidth[i]);
                }
            }
        }
        bandwidthInfo = new Vector(bandwidth.length);
        for (int i = 0; i < bandwidth.length; i++) {
            bandwidthInfo.addElement(bandwidth[i]);
        }
    }

    public void addBandwidthInfo(String bandwidth) {
        bandwidthInfo.addElement(bandwidth);
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        // MediaImpl.setMediaDescriptors calls this to attach the descriptor to its owner.
        this.media = media;
    }

    public String getType() {
        return mediaType;
    }

    public void setMediatype(String type) {
        mediaType = type;
    }

    public int getPort() {
        return mediaPort;
    }

    public void setPort(int port) {
        mediaPort = port;
    }

    public String getTransport() {
        return mediaTransport;
    }

    public void setTransport(String transport) {
        mediaTransport = transport;
    }

    public String getFormat() {
        return mediaFormat;
    }

    public void setFormat(String format) {
        Log.debug("MediaDescriptorImpl.addFormat: " + format);
        mediaFormat = format;
    }

    public void setIdTag(final String mid) {
        // Walks backwards so removing at i never shifts an element not yet visited. The new "mid:"
        // entry is appended at the end, with no state or validity check.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            String attr = (String) attributes.elementAt(i);
            if (attr.startsWith("mid:")) {
                attributes.removeElementAt(i);
            }
        }
        attributes.addElement("mid:" + mid);
    }

    public String getIdTag() {

        for (int i = 0; i < attributes.size(); i++) {
            String attr = (String) attributes.elementAt(i);
            if (attr.startsWith("mid:")) {
                // Returns the first "mid:" value, trimmed, so "mid: 2" yields "2"; returns null if
                // there is none.
                return attr.substring("mid:".length())
                        .trim();
            }
        }
        return null;
    }

    // Directions: 0 = inactive, 1 = receive only, 2 = send only, 3 = send and receive
    public int getMediaDirection() {
        // If several direction attributes are present, sendonly wins over recvonly, which wins
        // over inactive. With none of them, or only sendrecv, the result is DIRECTION_SEND_RECEIVE.
        if (containsAttribute("sendonly")) {
            return Media.DIRECTION_SEND;
        } else if (containsAttribute("recvonly")) {
            return Media.DIRECTION_RECEIVE;
        } else if (containsAttribute("inactive")) {
            return Media.DIRECTION_INACTIVE;
        } else {
            return Media.DIRECTION_SEND_RECEIVE;
        }
    }

    public void setMediaDirection(int direction) {
        // All four are cleared first so exactly one remains. An invalid direction still clears
        // them before throwing, which leaves none, and getMediaDirection then reads that as DIRECTION_SEND_RECEIVE.
        removeAttributeInternal("sendonly");
        removeAttributeInternal("recvonly");
        removeAttributeInternal("inactive");
        removeAttributeInternal("sendrecv");

        // Goes through addAttributeInternal, so there is no state check, and the new direction
        // attribute lands at the end of the list.
        switch (direction) {
        case Media.DIRECTION_SEND:
            addAttributeInternal("sendonly");
            break;
        case Media.DIRECTION_RECEIVE:
            addAttributeInternal("recvonly");
            break;
        case Media.DIRECTION_INACTIVE:
            addAttributeInternal("inactive");
            break;
        case Media.DIRECTION_SEND_RECEIVE:
            addAttributeInternal("sendrecv");
            break;
        default:
            throw new IllegalArgumentException("Illegal direction: "
                    + direction);
        }
    }

    public String getConnectionAddress() {
        return connectionAddress;
    }

    public void setConnectionAddress(String connectionAddress) {
        this.connectionAddress = connectionAddress;
    }

    public String createSdp() {
        StringBuffer mediaDescriptor = new StringBuffer();
        // Type "audio", port 5000, transport "RTP/AVP" and format "0" give "m=audio 5000 RTP/AVP
        // 0" followed by CRLF. A null format leaves a trailing space. The title and connection
        // address are never written.
        mediaDescriptor.append("m=" + getType() + " " + getPort() + " "
                + getTransport() + " ");
        if (mediaFormat != null)
            mediaDescriptor.append(mediaFormat);

        mediaDescriptor.append("\r\n");

        // All b= lines precede all a= lines, and each line ends in CRLF.
        for (int i = 0; i < bandwidthInfo.size(); i++) {
            mediaDescriptor.append("b=" + bandwidthInfo.elementAt(i) + "\r\n");
        }

        for (int i = 0; i < attributes.size(); i++) {
            mediaDescriptor.append("a=" + attributes.elementAt(i) + "\r\n");
        }
        return mediaDescriptor.toString();
    }

    public MediaDescriptorImpl createCopy() {
        // getBandwidthInfo supplies a fresh array, so the copy gets its own bandwidth vector. The
        // media reference is shared with the copy.
        MediaDescriptorImpl copy = new MediaDescriptorImpl(media, mediaType,
                mediaPort, mediaTransport, mediaFormat, connectionAddress,
                getBandwidthInfo());
        copy.mediaTitle = mediaTitle;
        // Attributes are appended directly, bypassing validation and duplicate checks, so the copy
        // keeps the exact list and order.
        for (int i = 0; i < attributes.size(); i++)
            copy.attributes.addElement(attributes.elementAt(i));
        return copy;
    }
}
