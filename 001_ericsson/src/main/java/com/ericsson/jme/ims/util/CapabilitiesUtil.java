package com.ericsson.jme.ims.util;

import com.ericsson.jme.ims.platform.RemoteCapabilities;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.CoreServiceConfig;
import com.ericsson.jme.ims.platform.configuration.ServiceIdentifier;

import java.util.Vector;

/**
 * Basic utilities to facilitate comparison of local and remote capabilities.
 * 
 */
public final class CapabilitiesUtil {

    private CapabilitiesUtil() {

    }

    /**
     * Determines whether the remote capabilities support all event packages of the local configuration.
     * 
     * @param localCapabilities
     *            the local configuration with local preferences.
     * @param remoteCapabilities
     *            the remote party's RemoteCapabilities object with remote UE preferences.
     * @return <code>true</code> if the <code>remoteCapabilities</code> supports the preferenced event packages of the <code>localCapabilities</code>, otherwise <code>false</code>.
     */
    public static boolean eventPackagesAreCompatible(AppConfig localCapabilities, RemoteCapabilities remoteCapabilities) {
        // Every local event package must be supported remotely; an empty list counts as
        // compatible.
        String[] localEvents = localCapabilities.getSupportedEventPackages();

        for (int i = 0; i < localEvents.length; i++) {
            if (!remoteCapabilities.isEventSupported(localEvents[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean coreServicesAreCompatible(AppConfig localCapabilities, RemoteCapabilities remoteCapabilities) {
        // Every ICSI, IARI and feature tag of every local core service must be supported remotely;
        // null arrays are skipped.
        Vector coreServiceIds = localCapabilities.getCoreServiceIds();
        for (int i = 0; i < coreServiceIds.size(); i++) {
            String serviceId = (String) coreServiceIds.elementAt(i);
            CoreServiceConfig csConfig = localCapabilities.getCoreServiceConfig(serviceId);

            ServiceIdentifier[] icsis = csConfig.getIcsis();
            ServiceIdentifier[] iaris = csConfig.getIaris();
            ServiceIdentifier[] featureTags = csConfig.getFeatures();

            if (icsis != null) {
                for (int j = 0; j < icsis.length; j++) {
                    if (!remoteCapabilities.isIcsiIariSupported(icsis[j].getName())) {
                        return false;
                    }
                }
            }
            if (iaris != null) {
                for (int j = 0; j < iaris.length; j++) {
                    if (!remoteCapabilities.isIcsiIariSupported(iaris[j].getName())) {
                        return false;
                    }
                }
            }
            if (featureTags != null) {
                for (int j = 0; j < featureTags.length; j++) {
                    if (!remoteCapabilities.isFeatureTagSupported(featureTags[j].getName())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static boolean basicMediaIsCompatible(AppConfig localCapabilities, RemoteCapabilities remoteCapabilities) {
        String[] mimeTypes = localCapabilities.getBasicMediaMimeTypes();
        for (int i = 0; i < mimeTypes.length; i++) {
            // Prefix tests here have no slash, so "applicationx/..." also counts; types other than
            // application, video or audio are ignored.
            if (mimeTypes[i].startsWith("application")) {
                int slashIndex = mimeTypes[i].indexOf('/');
                // When no '/' exists, indexOf gives -1 and the whole string is passed as the
                // subtype.
                if (!remoteCapabilities.isAppSubTypeSupported(mimeTypes[i].substring(slashIndex + 1))) {
                    return false;
                }
            } else if (mimeTypes[i].startsWith("video")) {
                if (!remoteCapabilities.isVideoSupported()) {
                    return false;
                }
            } else if (mimeTypes[i].startsWith("audio")) {
                if (!remoteCapabilities.isAudioSupported()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String[] trimCapabilities(String[] contactHeader) {
        int index;
        String[] capabilitiesArray = new String[0];

        // Only evaluate the first one of the Contact headers
        if (contactHeader.length > 0) {
            Vector vector = new Vector();
            // Extract all capabilities.
            // First get all capabilities portion of the Contact header
            String capabilitiesString;
            // Capabilities are what follows the last '>' found first, e.g. "<sip:a>;video;audio";
            // with no '>' the whole header is used.
            index = contactHeader[0].indexOf(">");
            capabilitiesString = contactHeader[0].substring(index + 1);

            // Then tokenize by reading backwards so we split appropriately
            // using the ; delimiter
            index = 0;
            while (!"".equals(capabilitiesString)) {
                // Read backwards, so the array holds parameters in reverse order, e.g.
                // ";video;audio" gives ["audio", "video"], with a leading empty element left out
                // once the string is consumed.
                index = capabilitiesString.lastIndexOf(';');
                vector.addElement(capabilitiesString.substring(index + 1));
                capabilitiesString = capabilitiesString.substring(0, Math.max(index, 0));
            }
            capabilitiesArray = new String[vector.size()];
            vector.copyInto(capabilitiesArray);
        }

        return capabilitiesArray;

    }

}
