/*
 * Holds one application's IMS settings and answers membership checks on them. Array getters and
 * setters copy the array, so neither callers nor the registry can change the stored values later.
 * Core services are kept in two parallel vectors, ids and configs, and registerCoreServiceConfig
 * appends to both so that index i of one always matches index i of the other. Capability SDP
 * fields sit in a 4 by 2 grid of vectors, indexed by sector and then by message type. The copy
 * constructor lets a caller change a copy of the configuration without touching the original.
 */
package com.ericsson.jme.ims.platform.configuration;

import com.ericsson.jme.ims.util.CopyUtil;

import java.util.Vector;

/**
 * The IMS configuration of one application, as set in the registry: the media and event packages
 * it supports, the headers it may read and write, its core services (by id, in the order they were
 * registered) and the SDP fields it adds to capability messages, per sector (0 session, 1 framed,
 * 2 stream audio, 3 stream video) and message type (0 request, 1 response).
 */
public class AppConfig {

    private final String className;
    private boolean streamMediaAudioSupported;
    private boolean streamMediaVideoSupported;
    private boolean framedMediaSupported;
    private boolean basicMediaSupported;
    /**
     * The arrays start empty, so the contains checks work before any setter runs.
     */
    private String[] framedMediaMimeTypes = new String[0];
    private String[] basicMediaMimeTypes = new String[0];
    private String[] supportedEventPackages = new String[0];
    private String[] readableHeaders = new String[0];
    private String[] writableHeaders = new String[0];
    /**
     * coreServiceIds and coreServiceConfigs are parallel vectors and must only grow together.
     */
    private Vector coreServiceIds = new Vector();
    private Vector coreServiceConfigs = new Vector();
    /**
     * Each cell is filled with an empty Vector in the constructor, so no cell is null.
     */
    private Vector[][] capabilityHeaders = new Vector[4][2];

    public AppConfig(String className) {
        this.className = className;
        for (int i = 0; i < capabilityHeaders.length; i++) {
            for (int j = 0; j < capabilityHeaders[i].length; j++) {
                capabilityHeaders[i][j] = new Vector();
            }
        }
    }

    public AppConfig(AppConfig other) {
        // Calling this builds the empty capability vectors, and the loop below replaces them with
        // copies.
        this(other.className);
        streamMediaAudioSupported = other.streamMediaAudioSupported;
        streamMediaVideoSupported = other.streamMediaVideoSupported;
        framedMediaSupported = other.framedMediaSupported;
        basicMediaSupported = other.basicMediaSupported;
        framedMediaMimeTypes = CopyUtil.copy(other.framedMediaMimeTypes);
        basicMediaMimeTypes = CopyUtil.copy(other.basicMediaMimeTypes);
        supportedEventPackages = CopyUtil.copy(other.supportedEventPackages);
        readableHeaders = CopyUtil.copy(other.readableHeaders);
        writableHeaders = CopyUtil.copy(other.writableHeaders);
        coreServiceIds = CopyUtil.copy(other.coreServiceIds);
        // Each core service config is copied through its own copy constructor, so changing the
        // copy's configs leaves the original's alone. The other vectors get shallow copies.
        for (int i = 0; i < other.coreServiceConfigs.size(); i++) {
            coreServiceConfigs.addElement(new CoreServiceConfig((CoreServiceConfig) other.coreServiceConfigs.elementAt(i)));
        }
        for (int i = 0; i < capabilityHeaders.length; i++) {
            for (int j = 0; j < capabilityHeaders[i].length; j++) {
                capabilityHeaders[i][j] = CopyUtil.copy(other.capabilityHeaders[i][j]);
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public boolean isStreamMediaAudioSupported() {
        return streamMediaAudioSupported;
    }

    public boolean isStreamMediaVideoSupported() {
        return streamMediaVideoSupported;
    }

    public void setStreamMediaSupported(boolean audio, boolean video) {
        streamMediaAudioSupported = audio;
        streamMediaVideoSupported = video;
    }

    public boolean isFramedMediaSupported() {
        return framedMediaSupported;
    }

    public void setFramedMediaSupported(boolean supported) {
        framedMediaSupported = supported;
    }

    public String[] getFramedMediaMimeTypes() {
        return CopyUtil.copy(framedMediaMimeTypes);
    }

    public void setFramedMediaMimeTypes(String[] mimeTypes) {
        framedMediaMimeTypes = CopyUtil.copy(mimeTypes);
    }

    public boolean isBasicMediaSupported() {
        return basicMediaSupported;
    }

    public void setBasicMediaSupported(boolean supported) {
        basicMediaSupported = supported;
    }

    public String[] getBasicMediaMimeTypes() {
        return CopyUtil.copy(basicMediaMimeTypes);
    }

    public void setBasicMediaMimeTypes(String[] mimeTypes) {
        basicMediaMimeTypes = CopyUtil.copy(mimeTypes);
    }

    public String[] getSupportedEventPackages() {
        return CopyUtil.copy(supportedEventPackages);
    }

    public void setSupportedEventPackages(String[] eventPackages) {
        supportedEventPackages = CopyUtil.copy(eventPackages);
    }

    /**
     * Event package names must match exactly, with case counted, while header names below match
     * without regard to case.
     */
    public boolean isEventPackageSupported(String event) {
        return contains(supportedEventPackages, event, false);
    }

    public String[] getReadableHeaders() {
        return CopyUtil.copy(readableHeaders);
    }

    public void setReadableHeaders(String[] headers) {
        readableHeaders = CopyUtil.copy(headers);
    }

    public boolean isHeaderReadable(String header) {
        return contains(readableHeaders, header, true);
    }

    public String[] getWritableHeaders() {
        return CopyUtil.copy(writableHeaders);
    }

    public void setWritableHeaders(String[] headers) {
        writableHeaders = CopyUtil.copy(headers);
    }

    public boolean isHeaderWritable(String header) {
        return contains(writableHeaders, header, true);
    }

    /**
     * Nothing stops a duplicate id. In that case getCoreServiceConfig finds the first config
     * registered under it.
     */
    public void registerCoreServiceConfig(String coreServiceId, CoreServiceConfig config) {
        coreServiceIds.addElement(coreServiceId);
        coreServiceConfigs.addElement(config);
    }

    /** The core service's configuration, or null when no core service has that id. */
    public CoreServiceConfig getCoreServiceConfig(String coreServiceId) {
        int i = coreServiceIds.indexOf(coreServiceId);
        return i == -1 ? null : (CoreServiceConfig) coreServiceConfigs.elementAt(i);
    }

    public Vector getCoreServiceIds() {
        return CopyUtil.copy(coreServiceIds);
    }

    /**
     * sector must be 0 to 3 and messageType 0 or 1. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addCapabilityHeader(int sector, int messageType, String sdpField) {
        capabilityHeaders[sector][messageType].addElement(sdpField);
    }

    /**
     * This returns a new array each time, with the fields in the order they were added.
     */
    public String[] getCapabilityHeaders(int sector, int messageType) {
        String[] fields = new String[capabilityHeaders[sector][messageType].size()];
        capabilityHeaders[sector][messageType].copyInto(fields);
        return fields;
    }

    private static boolean contains(String[] values, String value, boolean ignoreCase) {
        for (int i = 0; i < values.length; i++) {
            if (ignoreCase ? values[i].equalsIgnoreCase(value) : values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }
}
