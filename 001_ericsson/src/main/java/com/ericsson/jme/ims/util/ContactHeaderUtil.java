package com.ericsson.jme.ims.util;

import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.CoreServiceConfig;
import com.ericsson.jme.ims.platform.configuration.ServiceIdentifier;

import java.util.Vector;

/**
 * This class contains utility methods required to construct feature capabilities for Contact header
 * or to be used in any other place
 *
 */
public final class ContactHeaderUtil {
    /**
     * The constructor is private to prevent instances of the class from being
     * created.
     */
    private ContactHeaderUtil() {
    }

    /**
     * This method appends the feature capabilities to the given contact info.
     *
     * @param contactInfo the contact info. e.g username/dname/ipaddress
     * @param appConfigs  the application configurations for the registration
     * @param coreServices  the core services for registration
     * @return the contact info followed by the feature capabilities
     */
    public static String createContactHeader(String contactInfo, AppConfig[] appConfigs,
                                             CoreServiceConfig[] coreServices) {
        // The contact info is used as given; with no features it is returned unchanged.
        return new StringBuffer().append(contactInfo).append(getContactHeaderFeatureParams(appConfigs, coreServices)).toString();
    }

    /**
     * This method will return Feature capabilities usually included in Contact header
     * @param appConfigs  the application configurations for the registration
     * @param coreServices  the core services for registration
     * @return the feature capabilities to be included in Contact header.
     * i,e - ;video;audio;message
     */
    public static String getContactHeaderFeatureParams(AppConfig[] appConfigs,
                                                       CoreServiceConfig[] coreServices) {
        // Application features always come before service features in the result.
        return new StringBuffer().append(appFeatureParams(appConfigs)).append(serviceFeatureParams(coreServices)).toString();
    }

    /**
     * This method will return String specified to be included in Contact header
     * for Application featuer capabilities of the application
     * @param appConfigs  the application configurations for the registration
     * @return the feature capabilities to be included in Contact header.
     * i,e - ;video;audio;message
     */
    private static String appFeatureParams(AppConfig[] appConfigs) {
        boolean videoAdded = false;
        boolean audioAdded = false;
        boolean messageAdded = false;
        boolean applicationAdded = false;
        Vector events = new Vector();
        StringBuffer appFeatures = new StringBuffer();
        // Each flag makes its feature appear at most once, however many configurations support it,
        // in the order first seen.
        for (int i = 0; i < appConfigs.length; i++) {
            if (!videoAdded) {
                if (appConfigs[i].isStreamMediaVideoSupported()) {
                    appFeatures.append(";video");
                    videoAdded = true;
                }
            }

            if (!audioAdded) {
                if (appConfigs[i].isStreamMediaAudioSupported()) {
                    appFeatures.append(";audio");
                    audioAdded = true;
                }
            }

            if (!messageAdded) {
                if (appConfigs[i].isFramedMediaSupported()) {
                    appFeatures.append(";message");
                    messageAdded = true;
                }
            }

            // A mime type only counts by its prefix, so "videox/..." also adds ";video"; the
            // prefix test is case-insensitive here.
            String[] mimeTypes = appConfigs[i].getBasicMediaMimeTypes();
            for (int j = 0; j < mimeTypes.length; j++) {
                String mimeType = mimeTypes[j].toLowerCase();
                if (mimeType.startsWith("application")) {
                    if (!applicationAdded) {
                        appFeatures.append(";application");
                        applicationAdded = true;
                    }
                } else if (mimeType.startsWith("video")) {
                    if (!videoAdded) {
                        appFeatures.append(";video");
                        videoAdded = true;
                    }
                } else if (mimeType.startsWith("audio")) {
                    if (!audioAdded) {
                        appFeatures.append(";audio");
                        audioAdded = true;
                    }
                }
            }

            // Once any configuration added ";application", this runs for every later configuration
            // too, so app_subtype can repeat, and a configuration without application types then
            // adds nothing.
            if (applicationAdded) {
                Vector business = new Vector();
                for (int k = 0; k < mimeTypes.length; k++) {
                    // Unlike the check above, this prefix test is case-sensitive. For
                    // "application/pdf" the subtype kept is "pdf"; with no '/' indexOf gives -1
                    // and the whole string is kept.
                    if (mimeTypes[k].startsWith("application")) {
                        business.addElement(mimeTypes[k].substring(mimeTypes[k].indexOf("/") + 1));
                    }
                }
                String[] b = new String[business.size()];
                business.copyInto(b);
                appFeatures.append(StringUtil.concatenate(";app_subtype", b));
            }

            // Event packages are collected across all configurations with duplicates removed,
            // keeping first-seen order.
            for (int k = 0; k < appConfigs[i].getSupportedEventPackages().length; k++) {
                boolean found = false;
                for (int j = 0; !found && j < events.size(); j++) {
                    if (appConfigs[i].getSupportedEventPackages()[k].equals((String) events.elementAt(j))) {
                        found = true;
                    }
                }
                if (!found) {
                    events.addElement(appConfigs[i].getSupportedEventPackages()[k]);
                }
            }
        }
        // The events parameter is written once, after all configurations, e.g.
        // ;events="presence,reg".
        if (events.size() > 0) {
            String evs = StringUtil.concatenate(";events", events);
            appFeatures.append(evs);
        }
        return appFeatures.toString();
    }

    /**
     * This method will return String specified to be included in Contact header
     * for core services featuer capabilities of the applications
     * @param coreServices  the core services for registration
     * @return the feature capabilities to be included in Contact header.
     * i,e - ;+g.3gpp.app-ref="...";ipvideocall
     * Features given as key=value get their value quoted if it is not quoted already.
     */
    private static String serviceFeatureParams(CoreServiceConfig[] coreServices) {
        StringBuffer serviceParams = new StringBuffer();
        Vector serviceICSI_IARIParams = new Vector();
        Vector serviceParamFeatures = new Vector();
        // IARIs and ICSIs share one duplicate-free list, IARIs of each service before its ICSIs,
        // so both end up in one app-ref parameter.
        for (int i = 0; i < coreServices.length; i++) {
            ServiceIdentifier[] iariParams = coreServices[i].getIaris();
            for (int j = 0; j < iariParams.length; j++) {
                if (!serviceICSI_IARIParams.contains(iariParams[j].getName())) {
                    serviceICSI_IARIParams.addElement(iariParams[j].getName());
                }
            }
            ServiceIdentifier[] icsiParams = coreServices[i].getIcsis();
            for (int j = 0; j < icsiParams.length; j++) {
                if (!serviceICSI_IARIParams.contains(icsiParams[j].getName())) {
                    serviceICSI_IARIParams.addElement(icsiParams[j].getName());
                }
            }
            ServiceIdentifier[] feature = coreServices[i].getFeatures();
            for (int j = 0; j < feature.length; j++) {
                if (!serviceParamFeatures.contains(feature[j].getName())) {
                    serviceParamFeatures.addElement(feature[j].getName());
                }
            }
        }

        String[] p = new String[serviceICSI_IARIParams.size()];
        serviceICSI_IARIParams.copyInto(p);
        // With no identifiers concatenate returns an empty string, so no app-ref parameter is
        // written.
        String iarisParam = StringUtil.concatenate(";+g.3gpp.app-ref", p);
        serviceParams.append(iarisParam);

        for (int j = 0; j < serviceParamFeatures.size(); j++) {
            StringBuffer param = new StringBuffer();
            param.append(";");
            //adding if the features are a set of key value pairs
            String tmp = (String) serviceParamFeatures.elementAt(j);
            int pos = tmp.indexOf('=');
            // Only the first '=' splits key from value; "a=b=c" gives key "a" and value "b=c".
            if (pos != -1) {
                String key = tmp.substring(0, pos);
                String value = tmp.substring(pos + 1);
                // A value is left as is only if it both starts and ends with a quote; "x" becomes
                // "\"x\"". A lone quote passes both tests and stays unquoted.
                if (!value.startsWith("\"") || !value.endsWith("\"")) {
                    value = new StringBuffer().append("\"").append(value).append("\"").toString();
                }
                tmp = new StringBuffer().append(key).append("=").append(value).toString();
            }
            param.append(tmp);
            serviceParams.append(param.toString());
        }
        return serviceParams.toString();
    }

}
