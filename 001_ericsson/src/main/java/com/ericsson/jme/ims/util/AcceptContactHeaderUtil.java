package com.ericsson.jme.ims.util;

import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.CoreServiceConfig;
import com.ericsson.jme.ims.platform.configuration.ServiceIdentifier;

import java.util.Vector;

/**
 * A collection of utility methods for the Accept-Contact header.
 * 
 */
public final class AcceptContactHeaderUtil {

    /**
     * Marker score meaning the candidate must not be selected; getCandidateScore returns it as
     * soon as any header scores this.
     */
    public final static int SCORE_INVALID = -1;

    private AcceptContactHeaderUtil() {
    }

    /**
     * Creates a String array containing Accept-Contact header values built from the application and core service configuration.
     * 
     * @return a String array containing the encoded Accept-Contact header values.
     */
    public static String[] createAcceptContactHeaders(AppConfig appConfig, CoreServiceConfig serviceConfig) {

        // Holds Header objects, not strings; each Header groups features that share the same
        // explicit and required flags.
        Vector headers = new Vector();

        // Add formal media features
        if (appConfig.isStreamMediaVideoSupported()) {
            // Formal media features carry no value and are neither explicit nor required, so they
            // all land in one shared Header.
            addSimpleFeature(headers, "video");
        }
        if (appConfig.isStreamMediaAudioSupported()) {
            addSimpleFeature(headers, "audio");
        }
        if (appConfig.isFramedMediaSupported()) {
            addSimpleFeature(headers, "message");
        }

        // Add informal media features
        if (appConfig.isBasicMediaSupported()) {
            // Each MIME type is matched on its top-level prefix; types with any other prefix add
            // nothing.
            String[] mimeTypes = appConfig.getBasicMediaMimeTypes();
            for (int i = 0; i < mimeTypes.length; i++) {
                String mt = mimeTypes[i];
                if (mt.startsWith("application/")) {
                    // A feature already present is skipped by addFeatureToHeaders, so several
                    // application types add "application" only once.
                    addSimpleFeature(headers, "application");
                    // add the application subtype
                    addTaggedFeature(headers, "app_subtype",
                        mt.substring("application/".length()));
                } else if (mt.startsWith("video/")) {
                    addSimpleFeature(headers, "video");
                } else if (mt.startsWith("audio/")) {
                    addSimpleFeature(headers, "audio");
                } else if (mt.startsWith("text/")) {
                    addSimpleFeature(headers, "text");
                } else if (mt.startsWith("image/")) {
                    addSimpleFeature(headers, "image");
                }
            }
        }

        // Add supported events
        String[] supportedEvents = appConfig.getSupportedEventPackages();
        for (int i = 0; i < supportedEvents.length; i++) {
            addTaggedFeature(headers, "events", supportedEvents[i]);
        }

        // Add IARI
        ServiceIdentifier[] iaris = serviceConfig.getIaris();
        for (int i = 0; i < iaris.length; i++) {
            // IARIs are always non-explicit and required, whatever the ServiceIdentifier itself
            // says.
            addValuedFeature(headers, "+g.3gpp.app-ref", iaris[i].getName(), false, true);
        }

        // Add ICSI and app-ref
        ServiceIdentifier[] icsis = serviceConfig.getIcsis();
        for (int i = 0; i < icsis.length; i++) {
            // ICSIs and IARIs share the +g.3gpp.app-ref tag; because one Header holds only one
            // feature per tag, each extra value for the same flags opens a new Header.
            addValuedFeature(headers, "+g.3gpp.app-ref", icsis[i].getName(), icsis[i].isExplicit(),
                icsis[i].isRequired());
        }

        // Add feature tags
        ServiceIdentifier[] features = serviceConfig.getFeatures();
        for (int i = 0; i < features.length; i++) {
            addFeatureToHeaders(headers, new FeatureParam(features[i].getName()), features[i].isExplicit(),
                features[i].isRequired());
        }

        // Header.toString produces the encoded form, e.g. "*;video;audio".
        String[] ss = new String[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            ss[i] = headers.elementAt(i).toString();
        }
        return ss;
    }

    /**
     * Adds a feature to the first Header whose flags match and that does not yet hold a feature
     * with the same name; otherwise a new Header is appended, so insertion order decides the
     * grouping.
     */
    private static void addFeatureToHeaders(Vector headers, FeatureParam feature, boolean explicit, boolean required) {
        // Try to add the feature to an existing header
        String featureString = feature.encode();

        // Check if the feature already exists in the vector of headers
        for (int i = 0; i < headers.size(); i++) {
            // Exact duplicates are compared by encoded form across all Headers, whatever their
            // flags, so the first flags seen for a feature win.
            Header header = (Header) headers.elementAt(i);
            Vector features = header.getFeatures();
            for (int j = 0; j < features.size(); j++) {
                String headerFeatureString = ((FeatureParam) features.elementAt(j)).encode();
                if (featureString.equals(headerFeatureString)) { // Feature already added
                    return;
                }
            }
        }

        // Check for header with the same properties as the feature to add, if not found, create it
        for (int i = 0; i < headers.size(); i++) {
            Header header = (Header) headers.elementAt(i);
            // A header may carry each tag name once only, so a second value for the same tag goes
            // to another header.
            if ((header.isExplicit() == explicit) && (header.isRequired() == required)) {
                Vector features = header.getFeatures();
                boolean featureAlreadyPresent = false;
                for (int j = 0; j < features.size(); j++) {
                    String tag = ((FeatureParam) features.elementAt(j)).getName();
                    if (feature.getName().equals(tag)) {
                        featureAlreadyPresent = true;
                        break;
                    }
                }
                if (!featureAlreadyPresent) {
                    header.addFeature(feature);
                    return;
                }
            }
        }
        Header header = new Header(explicit, required);
        header.addFeature(feature);
        headers.addElement(header);
    }

    private static void addSimpleFeature(Vector headers, String tag) {
        addFeatureToHeaders(headers, new FeatureParam(tag), false, false);
    }

    private static void addValuedFeature(Vector headers, String tag, String value, boolean explicit, boolean required) {
        addFeatureToHeaders(headers, new FeatureParam(tag, value), explicit, required);
    }

    private static void addTaggedFeature(Vector headers, String tag, String value) {
        addValuedFeature(headers, tag, value, false, false);
    }

    /**
     * Returns the scoring (according to the rules in RFC3841) for a specified accept contact header according to the current client configuration.
     * Attempts to find out what would happen if a message would be sent where the provided Accept-Contact header would be added to the message.
     * 
     * @param acceptContact
     *            the accept-contact header to score
     */
    public static AcceptContactHeaderScoring getAcceptContactHeaderScoring(AppConfig appConfig,
                                                                           CoreServiceConfig coreServiceConfig,
                                                                           Header acceptContact) {
        // Prepare help arrays
        String[] basicMediaMimeTypes = appConfig.getBasicMediaMimeTypes();
        // Lower-cased top-level types, e.g. "Application/x-foo" gives "application"; a MIME type
        // without '/' makes substring throw.
        Vector topLevelMimeTypes = new Vector();
        for (int i = 0; i < basicMediaMimeTypes.length; i++) {
            String topLevelMimeType = basicMediaMimeTypes[i].substring(0, basicMediaMimeTypes[i]
                .indexOf("/")).toLowerCase();
            topLevelMimeTypes.addElement(topLevelMimeType);
        }

        Vector applicationSubLevelMimeType = new Vector();
        for (int i = 0; i < basicMediaMimeTypes.length; i++) {
            String topLevelMimeType = basicMediaMimeTypes[i].toLowerCase();
            // Only the lower-cased copy is tested, but the subtype is taken from the original
            // string, so its case is kept.
            if (topLevelMimeType.startsWith("application")) {
                String substring = basicMediaMimeTypes[i].substring(basicMediaMimeTypes[i].indexOf("/") + 1);
                applicationSubLevelMimeType.addElement(substring);
            }
        }
        String appsubtypes[] = new String[applicationSubLevelMimeType.size()];
        applicationSubLevelMimeType.copyInto(appsubtypes);

        ServiceIdentifier[] icsis = coreServiceConfig.getIcsis();
        ServiceIdentifier[] iaris = coreServiceConfig.getIaris();
        // ICSIs first, then IARIs; both are matched through the same +g.3gpp.app-ref feature.
        String[] supportedIcsiIaris = new String[icsis.length + iaris.length];
        for (int i = 0; i < icsis.length; i++) {
            supportedIcsiIaris[i] = icsis[i].getName();
        }
        for (int i = 0; i < iaris.length; i++) {
            supportedIcsiIaris[icsis.length + i] = iaris[i].getName();
        }

        ServiceIdentifier[] featureTags = coreServiceConfig.getFeatures();
        FeatureParam[] supportedFeatures = new FeatureParam[featureTags.length];
        for (int i = 0; i < featureTags.length; i++) {
            supportedFeatures[i] = new FeatureParam(featureTags[i].getName());
        }

        // Loop through all parameters for the given header and apply rules in RFC3841
        AcceptContactHeaderScoring scoring = new AcceptContactHeaderScoring();

        Vector features = acceptContact.getFeatures();
        for (int i = 0; i < features.size(); i++) {
            FeatureParam feature = (FeatureParam) features.elementAt(i);
            // Increase npf (number of predicate features)
            scoring.increaseNpf();
            if ("video".equals(feature.getName())) {
                if (appConfig.isStreamMediaVideoSupported() || topLevelMimeTypes.contains("video")) {
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                    // Increase nvm (number of value matches)
                    scoring.increaseNvm();
                }
            } else if ("audio".equals(feature.getName())) {
                if (appConfig.isStreamMediaAudioSupported() || topLevelMimeTypes.contains("audio")) {
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                    // Increase nvm (number of value matches)
                    scoring.increaseNvm();
                }
            } else if ("message".equals(feature.getName())) {
                if (appConfig.isFramedMediaSupported()) {
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                    // Increase nvm (number of value matches)
                    scoring.increaseNvm();
                }
            } else if ("events".equals(feature.getName())) {
                String[] supportedEventPackages = appConfig.getSupportedEventPackages();
                // With no event packages configured, an events feature is not a candidate and
                // cannot match.
                if (supportedEventPackages.length != 0) { // Header of interest concerning event packages
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                    // Matched 'events' feature
                    String featureValue = feature.getValue();
                    // The feature value may list several packages separated by commas; one match
                    // is enough.
                    String[] tokens = StringUtil.tokenize(featureValue, ',');
                    if (matchesFeatureList(tokens, supportedEventPackages, true)) {
                        scoring.increaseNvm();
                    }
                }
            } else if ("application".equals(feature.getName())) {
                if (topLevelMimeTypes.contains("application")) {
                    // Increase nvm (number of value matches)
                    scoring.increaseNvm();
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                }
            } else if ("app_subtype".equals(feature.getName())) {
                if (topLevelMimeTypes.contains("application")) {
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                    // evaluate
                    if (containsToken(appsubtypes, feature.getValue().toLowerCase())) {
                        // Increase nvm (number of value matches)
                        scoring.increaseNvm();
                    }
                }
            } else if ("+g.3gpp.app-ref".equals(feature.getName())) {
                // Service identifiers count towards nvmCs as well as nvm, which getCandidateScore
                // checks against the number of configured identifiers.
                if (supportedIcsiIaris.length != 0) { // We support at least one ICSI or IARI
                    // Increase ncf (number of candidate features)
                    scoring.increaseNcf();
                    // evaluate
                    String value = feature.getValue();
                    for (int j = 0; j < supportedIcsiIaris.length; j++) {
                        // Colons are escaped on both sides so the encoded and plain forms of an
                        // identifier compare equal; the array is rewritten in place on each
                        // app-ref feature.
                        supportedIcsiIaris[j] = StringUtil.replace(supportedIcsiIaris[j], ":", "%3A");
                    }
                    String[] tokens = StringUtil.tokenize(value, ',');
                    for (int j = 0; j < tokens.length; j++) {
                        tokens[j] = StringUtil.replace(tokens[j], ":", "%3A");
                    }
                    if (matchesFeatureList(tokens, supportedIcsiIaris, false)) {
                        // Increase nvm (number of value matches)
                        scoring.increaseNvm();
                        scoring.increaseNvmCs();
                    }
                }
            } else { // This handles custom feature specific stuff
                // Any other tag is compared against the configured feature tags by name; a
                // nameless value match counts once per configured entry with that name.
                String value = feature.getValue();
                if (value == null) { // No feature parameter
                    for (int j = 0; j < supportedFeatures.length; j++) {
                        if (supportedFeatures[j].getName().equals(feature.getName())) {
                            // Increase ncf (number of candidate features)
                            scoring.increaseNcf();
                            // Increase nvm (number of value matches)
                            scoring.increaseNvm();
                            scoring.increaseNvmCs();
                        }
                    }
                } else {
                    // Parameter found
                    String[] tokens = StringUtil.tokenize(value);
                    for (int j = 0; j < supportedFeatures.length; j++) {
                        if (supportedFeatures[j].getName().equals(feature.getName())) {
                            // Increase ncf (number of candidate features)
                            scoring.increaseNcf();
                            boolean isMatching = false;
                            if ((supportedFeatures[j].getValue() == null) && (feature.getValue() == null)) {
                                isMatching = true;
                            } else if ((supportedFeatures[j].getValue() != null) && (feature.getValue() != null)) {
                                isMatching = matchesFeatureList(tokens, StringUtil.tokenize(supportedFeatures[j]
                                    .getValue()), true);
                            }
                            if (isMatching) {
                                // Increase nvm (number of value matches)
                                scoring.increaseNvm();
                                scoring.increaseNvmCs();
                            }
                        }
                    }
                }
            }
        }

        // Now do the scoring itself
        if (scoring.getNpf() > 0) {
            // Fraction of matched predicates scaled by SCORE_MULTIPLIER, e.g. 2 of 3 matched gives
            // 2 * 1000000 / 3 = 666666 by integer division.
            scoring.setScore(scoring.getNvm() * AcceptContactHeaderScoring.SCORE_MULTIPLIER / scoring.getNpf());
            // When not all predicates match: required and explicit makes the header invalid,
            // required alone or explicit alone gives 0, and neither keeps the partial score.
            if (scoring.getNvm() < scoring.getNpf()) { // All predicates has not been satisfied
                boolean explicit = acceptContact.isExplicit();
                if (acceptContact.isRequired()) {
                    if (explicit) {
                        scoring.setScore(SCORE_INVALID);
                    } else {
                        scoring.setScore(0);
                    }
                } else {
                    if (explicit) {
                        scoring.setScore(0);
                    }
                }
            }
        }
        Log.debug("AcceptContactHeaderUtil.AcceptContactHeaderScoring(), returning: " + scoring.toString());
        return scoring;
    }

    /**
     * True if any comma-separated requested token equals any supported value, ignoring case.
     */
    private static boolean containsToken(String[] supported, String requested) {
        boolean retval = false;
        String[] tokens = StringUtil.tokenize(requested, ',');
        for (int j = 0; j < tokens.length; j++) {
            for (int i = 0; i < supported.length; i++) {
                if (tokens[j].equalsIgnoreCase(supported[i])) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * True on the first token of va equal to any entry in vr; a token starting with "!" returns on
     * its own, true only if that token, without the "!", is absent from vr.
     */
    private static boolean matchesFeatureList(String[] va, String[] vr, boolean caseSensitiveEquals) {
        boolean found = false;
        for (int i = 0; i < va.length; i++) {

            String v = va[i];
            for (int j = 0; j < vr.length; j++) {
                if (caseSensitiveEquals) {
                    if (v.equals(vr[j])) {
                        return true;
                    }
                } else {
                    if (v.equalsIgnoreCase(vr[j])) {
                        return true;
                    }
                }
            }
            // The first "!" token decides the result, so tokens after it are never examined.
            if (v.startsWith("!")) {
                String negated = v.substring(1);
                for (int j = 0; j < vr.length; j++) {
                    if (caseSensitiveEquals) {
                        if (negated.equals(vr[j])) {
                            found = true;
                            break;
                        }
                    } else {
                        if (negated.equalsIgnoreCase(vr[j])) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    return true;
                } else {
                    return false;
                }

            }

        }

        return false;
    }

    /**
     * Gets the quality of match of an Accept-Contact header candidate
     * 
     * @param acceptContacts
     *            set of accept contact headers
     * @return the candidate query factor where a value less than 1 000 000 means that the client is not expected to be selected, the candidate
     *         query factor for an equipped client will be 1 000 000 if it will be selected. A value of -1 means that the candidate is invalid.
     */
    public static int getCandidateScore(AppConfig appConfig, CoreServiceConfig coreServiceConfig,
                                        String[] acceptContacts) {
        Log.debug("AcceptContactHeaderUtil.isValidCandidate()");
        // An empty array makes the final division throw ArithmeticException.
        int nbrOfHeaders = acceptContacts.length;
        int score = 0;
        int nvmCsSum = 0;
        int nfCs = 0;

        // Sum up all feature tags that's part of the same service
        nfCs += coreServiceConfig.getIaris().length;
        nfCs += coreServiceConfig.getIcsis().length;
        nfCs += coreServiceConfig.getFeatures().length;

        // Loop over all accept-contact-headers
        for (int i = 0; i < acceptContacts.length; i++) {
            Log.debug("acceptContacts[" + i + "] = " + acceptContacts[i]);
            // Check validity of header
            Header header = new Header(acceptContacts[i]);
            AcceptContactHeaderScoring scoring = getAcceptContactHeaderScoring(appConfig, coreServiceConfig, header);
            Log.debug("getcandidateScore, getScoring returning score: " + scoring.getScore());

            // One invalid header makes the whole candidate invalid at once.
            if (scoring.getScore() == -1) {
                return -1;
            } else {
                nvmCsSum += scoring.getNvmCs();
                score += scoring.getScore();
            }
        }

        // More service-specific matches than configured service features makes the candidate invalid
        if (nvmCsSum > nfCs) {
            return -1;
        }

        // Return the average score over all headers
        return score / nbrOfHeaders;

    }

    public static class AcceptContactHeaderScoring {

        /**
         * Scale of a full match, so scores stay integers; 1000000 means every predicate matched.
         */
        public static final int SCORE_MULTIPLIER = 1000000;

        private int npf;

        private int ncf;

        private int nvm;

        private int nvmCs;

        private int score;

        public int getNpf() {
            return npf;
        }

        public void increaseNpf() {
            npf++;
        }

        public int getNcf() {
            return ncf;
        }

        public void increaseNcf() {
            ncf++;
        }

        public int getNvm() {
            return nvm;
        }

        public void increaseNvm() {
            nvm++;
        }

        public int getNvmCs() {
            return nvmCs;
        }

        public void increaseNvmCs() {
            nvmCs++;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public String toString() {
            return "npf: " + Integer.toString(npf) + ", ncf: " + Integer.toString(ncf) + ", nvm: "
                + Integer.toString(nvm) + ", nvm_cs: " + Integer.toString(nvmCs);
        }

    }

    /**
     * Represents an accept contact header consisting of some features.
     * 
     */
    public static class Header {

        private Vector features = new Vector();

        private boolean explicit = false;

        private boolean required = false;

        /**
         * Creates a new accept contact header
         * 
         * @param explicit
         *            true for explicit header
         * @param required
         *            true if accept contact header is required
         */
        public Header(boolean explicit, boolean required) {
            this.explicit = explicit;
            this.required = required;
        }

        /**
         * Creates a new accept contact header from an encoded accept contact header string
         * 
         * @param header
         *            an encoded accept contact header string, e.g. <code>*;video;explicit</code>
         */
        public Header(String header) {
            // Tokens are matched exactly and case-sensitively; "*" is dropped, and everything else
            // that is not a flag becomes a feature.
            String[] tokens = StringUtil.tokenize(header, ';');
            for (int i = 0; i < tokens.length; i++) {
                if ("*".equals(tokens[i])) {
                    // Ignore
                } else if ("require".equals(tokens[i])) {
                    required = true;
                } else if ("explicit".equals(tokens[i])) {
                    explicit = true;
                } else {
                    features.addElement(new FeatureParam(tokens[i]));
                }
            }
        }

        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("*");
            for (int i = 0; i < features.size(); i++) {
                // Flags are written after the features, so a parsed header re-encodes with
                // explicit before require.
                result.append(";").append(features.elementAt(i));
            }
            if (explicit) {
                result.append(";explicit");
            }
            if (required) {
                result.append(";require");
            }
            return result.toString();
        }

        public Vector getFeatures() {
            return features;
        }

        public void addFeature(FeatureParam feature) {
            features.addElement(feature);
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isExplicit() {
            return explicit;
        }
    }

}
