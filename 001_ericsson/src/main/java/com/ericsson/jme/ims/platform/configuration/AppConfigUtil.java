package com.ericsson.jme.ims.platform.configuration;

import com.ericsson.jme.ims.platform.integration.PlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Converts between AppConfig and its String[][] form, and reads that form from the
 * "MicroEdition-IMS-<index>-..." application properties of the platform integration.
 */
public final class AppConfigUtil {
   // --------- Specification of string array format ----------

   // A String[] that represents AppConfig data has the following format:
   // - The first element is the property key and is not trimmed.
   // - The first element has one of the values:
   //   "Stream","Framed","Basic","Event","CoreService","Write","Read","Qos","Reg", or "Cap"
   // - The remaining elements of a property have the following meaning:
   //   * Stream             <set of "Audio" and/or "Video">
   //   * Event              <set of event packages>
   //   * Framed             <set of MIME types>
   //   * Basic              <set of MIME types>
   //   * Write              <set of headers>
   //   * Read               <set of headers>
   //   * CoreService        <core service id> <iaris> <icsis> <features>
   //                         (iaris, icsis and features are sets specified as one string.
   //                          Each set contains zero or more identifiers (iari, icsi, feature-tag)
   //                          separated with white space or commas. Identifiers can be followed
   //                          by semicolon separated flags.
   //                          Iaris must not have any flags.
   //                          Icsis and feature tags may have the flags "explicit" and
   //                          "require".)
   //   * Qos                <core service id> <content type> <flow-spec-send> <flow-spec-receive>
   //                          (flow specs are text as provided by
   //                           <code>QualityOfService.toQosString()</code>, an empty
   //                           flow-spec-receive means none)
   //   * Reg                <core service id> <header>+
   //   * Cap                <sector ID> <capability message type> <sdp-field>+
   //                          (the sdp fields are parsed in the generic form
   //                          <sdpTypeChar>=... i.e at least two characters, the second being '=')
   //
   //  The following are the only legal sector ID's:
   //  		* Session      (sdp type identifiers are v,o,s,i,u,e,p,c,b,t,r,z,k,a)
   //  		* Framed	   (sdp type identifiers are m,i,c,b,k,a)
   //  		* StreamAudio  (sdp type identifiers are m,i,c,b,k,a)
   //  		* StreamVideo  (sdp type identifiers are m,i,c,b,k,a)
   //
   //  The following are the only legal capability message types:
   //  		* Req     Request only
   //  		* Resp    Response only
   //  		* Req_Resp Request and response

   // If Stream is absent it means that we don't support streams.
   // If Stream occurs its set must contain one or two items: Audio, Video, or both.
   //
   // Stream, Framed, Basic, Event, Write and Read may occur at most once.
   // CoreService must occur at least once and may occur multiple times.
   // Qos, Reg and Cap are optional and may occur multiple times.

   private AppConfigUtil() {
   }

   /**
    * Convert an array of Strings to an AppConfig.
    * Types of valid properties allowed in the properties array to this method is one of the
    * following: "Stream","Framed","Basic","Event","CoreService","Write","Read","Qos","Reg","Cap".
    *
    * this method may throw <code>IllegalArgumentException</code>
    * @param classname - classname used to instantiating the properties
    * @param properties - representing a default entry of ims properties
    * @return AppConfig
    */
   public static synchronized AppConfig stringArrayToAppConfig(final String classname,
                                                               String[][] properties) {
      if (classname == null) {
         throw new IllegalArgumentException("Illegal class name: null");
      }

      // Validates the properties and makes a trimmed deep copy of them
      properties = normalizeProperties(properties);
      final AppConfig appConfig = new AppConfig(classname);

      // Registers all core services first, thus properties that
      // modify core services later can rely on them existing
      for (int i = 0; i < properties.length; i++) {
         final String[] property = properties[i];
         final String propertyID = property[0];

         if ("CoreService".equals(propertyID)) {
            registerCoreServiceProperty(appConfig, property);
         }
      }

      // List used to register we only support one Reg per core service
      final Vector coreServicesWithRegistrationHeaders = new Vector();
      // List used to register we only support one Qos for every
      // combination of serviceID and MIME type
      final Hashtable qosServiceIdContentTypes = new Hashtable();

      for (int i = 0; i < properties.length; i++) {
         final String[] property = properties[i];
         final String propertyID = property[0];

         if ("Stream".equals(propertyID)) {
            applyStreamProperty(appConfig, property);
         } else if ("Framed".equals(propertyID)) {
            if (property.length != 2) {
               throw new IllegalArgumentException("Property is malformed, "
                     + "wrong number of elements: " + formatPropertyValues(property));
            }

            appConfig.setFramedMediaSupported(true);
            appConfig.setFramedMediaMimeTypes(parseSet(property[1], false));
         } else if ("Basic".equals(propertyID)) {
            if (property.length != 2) {
               throw new IllegalArgumentException("Property is malformed, "
                     + "wrong number of elements: " + formatPropertyValues(property));
            }

            appConfig.setBasicMediaSupported(true);
            appConfig.setBasicMediaMimeTypes(parseSet(property[1], false));
         } else if ("Event".equals(propertyID)) {
            if (property.length != 2) {
               throw new IllegalArgumentException("Property is malformed, "
                     + "wrong number of elements: " + formatPropertyValues(property));
            }

            appConfig.setSupportedEventPackages(parseSet(property[1], true));
         } else if ("Qos".equals(propertyID)) {
            final String coreServiceId = property[1];
            final String mimetype = property[2];

            // First check that there is no other entry with this service Id and MIME type
            // The map keeps every MIME type seen per core service ID.
            Vector otherContentTypes = (Vector) qosServiceIdContentTypes.get(coreServiceId);

            if (otherContentTypes == null) {
               otherContentTypes = new Vector();
               qosServiceIdContentTypes.put(coreServiceId, otherContentTypes);
            }

            if (otherContentTypes.contains(mimetype)) {
               throw new IllegalArgumentException("duplicate QoS properties with same "
                     + "serviceId/MIME type");
            }

            // Register this combination to be able to detect duplicates
            otherContentTypes.addElement(mimetype);

            if (property.length != 5) {
               throw new IllegalArgumentException("Property is malformed, "
                     + "wrong number of elements: " + formatPropertyValues(property));
            }

            final CoreServiceConfig coreServiceConfig = appConfig.getCoreServiceConfig(property[1]);

            if (coreServiceConfig == null) {
               throw new IllegalArgumentException("Property is malformed, Qos specified a core "
                     + "service that does not exist: " + formatPropertyValues(property));
            }
            final String contentType = property[2];

            final QualityOfService flowSpecSend = new QualityOfService(property[3]);
            // An empty string means that there is no receive flow spec
            QualityOfService flowSpecReceive = null;

            if (!"".equals(property[4])) {
               flowSpecReceive = new QualityOfService(property[4]);
            }

            coreServiceConfig.addQos(contentType, flowSpecSend, flowSpecReceive);
         } else if ("Write".equals(propertyID)) {
            if (property.length != 2) {
               throw new IllegalArgumentException("Property is malformed, "
                     + "wrong number of elements: " + formatPropertyValues(property));
            }

            appConfig.setWritableHeaders(parseSet(property[1], false));
         } else if ("Read".equals(propertyID)) {
            if (property.length != 2) {
               throw new IllegalArgumentException("Property is malformed, "
                     + "wrong number of elements: " + formatPropertyValues(property));
            }

            appConfig.setReadableHeaders(parseSet(property[1], false));
         } else if ("Cap".equals(propertyID)) {
            applyCapabilityProperty(appConfig, property);
         } else if ("Reg".equals(propertyID)) {
            // This runs before the duplicate check, so headers from a second Reg entry are added
            // to the core service before the exception is thrown. The AppConfig is discarded
            // anyway because the exception leaves this method.
            applyRegistrationProperty(appConfig, property);

            // Now we check that we don't have multiple entries for the same core service
            final String coreServiceId = property[1];

            if (coreServicesWithRegistrationHeaders.contains(coreServiceId)) {
               throw new IllegalArgumentException("Property contains a Reg entry for a core service "
                     + "that already has a Reg entry defined: "
                     + formatPropertyValues(property));
            } else {
               // Register for duplicate detection
               coreServicesWithRegistrationHeaders.addElement(coreServiceId);
            }
         }
      }

      return appConfig;
   }

   /**
    * Validates the properties and creates a deep copy of them in which all
    * elements except the property keys are trimmed.
    * @param properties the properties to validate
    * @return A deep copy of the properties.
    */
   private static String[][] normalizeProperties(final String[][] properties) {
      if (properties == null) {
         throw new IllegalArgumentException("Illegal properties: null");
      }

      // List of seen properties, used for detecting duplicates
      final Vector seenProperties = new Vector();
      final String[][] clonedProperties = new String[properties.length][];

      for (int i = 0; i < properties.length; i++) {
         final String[] originalProperty = properties[i];

         if (originalProperty == null) {
            throw new IllegalArgumentException("Property " + i
               + " is malformed, null is not valid in the properties");
         }

         if (originalProperty.length < 2) {
            throw new IllegalArgumentException("Property " + i
               + " is malformed, key or value missing.");
         }

         final String propertyType = originalProperty[0];

         if ("Stream".equals(propertyType)
               || "Basic".equals(propertyType)
               || "Framed".equals(propertyType)
               || "Event".equals(propertyType)
               || "CoreService".equals(propertyType)
               || "Qos".equals(propertyType)
               || "Write".equals(propertyType)
               || "Read".equals(propertyType)
               || "Reg".equals(propertyType)
               || "Cap".equals(propertyType)) {
            // All is well
         } else {
            throw new IllegalArgumentException("Illegal property key: \"" + propertyType + "\"");
         }

         if ("Reg".equals(propertyType)
            && originalProperty.length < 3) {
            throw new IllegalArgumentException("Property " + i
               + " is malformed, key or value missing.");
         }

         // Qos needs exactly service ID, content type, send and receive specs. The receive spec
         // may be empty, which is why Qos is not in the empty-string check below.
         if ("Qos".equals(propertyType) && originalProperty.length != 5) {
            throw new IllegalArgumentException("Property " + i
               + " is malformed, key or value missing.");
         }

         // CoreService, Qos and Reg may repeat. Every other key is allowed once, and its first
         // occurrence is recorded by the unconditional add below.
         if (!("CoreService".equals(propertyType))
               && !("Qos".equals(propertyType))
               && !("Reg".equals(propertyType))
               && seenProperties.contains(propertyType)) {
            throw new IllegalArgumentException("Property " + i
               + " is malformed, key " + propertyType
               + " appears multiple times.");
         }

         seenProperties.addElement(propertyType);

         clonedProperties[i] = new String[originalProperty.length];

         for (int j = 0; j < originalProperty.length; j++) {
            if (originalProperty[j] == null) {
               throw new IllegalArgumentException("Property " + i
                  + " is malformed, null is not valid in the "
                  + "properties");
            }

            // Compares by reference, so only an empty string that is the same object as the
            // literal "" is rejected; other empty strings reach the trim and the parsers below.
            // Element 0 is never empty here, since it already matched a key.
            if (originalProperty[j] == ""
                  && ("Framed".equals(propertyType)
                  || "Basic".equals(propertyType)
                  || "Event".equals(propertyType)
                  || "Reg".equals(propertyType)
                  || "Write".equals(propertyType)
                  || "Read".equals(propertyType))) {
               throw new IllegalArgumentException("Property " + i
                  + " is malformed, empty string is not valid in the "
                  + "properties");
            }

            if (j != 0) {
               clonedProperties[i][j] = originalProperty[j].trim();
            } else {
               clonedProperties[i][j] = originalProperty[j];
            }
         }
      }

      // The Vector also holds repeated keys, but only presence is tested here.
      if (!seenProperties.contains("CoreService")) {
         throw new IllegalArgumentException("CoreService is not set ");
      }

      return clonedProperties;
   }

   /**
    * Accepts one or two items, each exactly "Audio" or "Video" (case-sensitive); "Audio Audio"
    * already fails as a duplicate in parseSet.
    */
   private static void applyStreamProperty(final AppConfig appConfig, final String[] property) {
      if (property.length != 2) {
         throw new IllegalArgumentException("Property is malformed, "
            + "wrong number of elements: " + formatPropertyValues(property));
      }

      // Set of supported media types
      final String[] supportedStreamMedia =
            parseSet(property[1], true);

      boolean audioSupported = false;
      boolean videoSupported = false;

      // Between one and two tokens is ok
      if ((supportedStreamMedia.length < 1) || (supportedStreamMedia.length > 2)) {
         throw new IllegalArgumentException("Property is malformed, "
            + "wrong number of supported stream media types: "
            + formatPropertyValues(property));
      }

      for (int i = 0; i < supportedStreamMedia.length; i++) {
         if ("Audio".equals(supportedStreamMedia[i])) {
            audioSupported = true;
         } else if ("Video".equals(supportedStreamMedia[i])) {
            videoSupported = true;
         } else {
            // Any other media type is not supported
            throw new IllegalArgumentException("Property " + i
              + " is malformed, stream media type not supported: " + supportedStreamMedia[i]
              + ", property: " + formatPropertyValues(property));
         }
      }

      appConfig.setStreamMediaSupported(audioSupported, videoSupported);
   }

   /**
    * Expects exactly key, ID, iaris, icsis and features; an empty set string gives an empty
    * identifier array. A repeated core service ID is rejected.
    */
   private static void registerCoreServiceProperty(final AppConfig appConfig,
                                                   final String[] property) {
      if (property.length != 5) {
         throw new IllegalArgumentException("Property is malformed, wrong number of elements, "
            + "expected five, got " + property.length + ": " + formatPropertyValues(property));
      }

      final String coreServiceId = property[1];

      if (appConfig.getCoreServiceConfig(coreServiceId) != null) {
         throw new IllegalArgumentException("Property is malformed, CoreService with ID "
            + coreServiceId + " defined multiple times.");
      }

      final String[] rawIaris = parseSet(property[2], false);
      final ServiceIdentifier[] iaris = new ServiceIdentifier[rawIaris.length];

      for (int i = 0; i < rawIaris.length; i++) {
         // Iaris must not have any flags, a RuntimeException is thrown if they have
         validateFlags(rawIaris[i], false);
         iaris[i] = new ServiceIdentifier(stripFlags(rawIaris[i]), false, false);
      }

      final String[] rawIcsis = parseSet(property[3], false);
      final ServiceIdentifier[] Icsis = new ServiceIdentifier[rawIcsis.length];

      for (int i = 0; i < rawIcsis.length; i++) {
         // Check flags, if no flags it is okay,
         // otherwise each must be explicit or require
         validateFlags(rawIcsis[i], true);
         // The flag order in the raw string does not matter: both flags are found anywhere after
         // the name.
         Icsis[i] = new ServiceIdentifier(stripFlags(rawIcsis[i]), hasRequireFlag(rawIcsis[i]),
                                          hasExplicitFlag(rawIcsis[i]));
      }

      final String[] rawFeatures = parseSet(property[4], false);
      final ServiceIdentifier[] features = new ServiceIdentifier[rawFeatures.length];

      for (int i = 0; i < rawFeatures.length; i++) {
         // Check flags if no flags it is okay,
         // otherwise each must be explicit or require
         validateFlags(rawFeatures[i], true);
         features[i] = new ServiceIdentifier(stripFlags(rawFeatures[i]),
                                             hasRequireFlag(rawFeatures[i]),
                                             hasExplicitFlag(rawFeatures[i]));
      }

      appConfig.registerCoreServiceConfig(coreServiceId,
                                          new CoreServiceConfig(iaris, Icsis, features));
   }

   /**
    * Token 0 is the identifier itself; every later semicolon-separated token must be "explicit" or
    * "require", and only when canHaveRequirement is true. For example "x;explicit" passes with
    * true and throws with false.
    */
   private static void validateFlags(final String raw, final boolean canHaveRequirement) {
      final String[] tokens = StringUtil.tokenize(raw, ';');

      for (int i = 1; i < tokens.length; i++) {
         boolean isLegal = false;

         if ("explicit".equals(tokens[i])) {
            isLegal = canHaveRequirement;
         } else if ("require".equals(tokens[i])) {
            isLegal = canHaveRequirement;
         }

         if (!isLegal) {
            throw new IllegalArgumentException("Property is falformed, illegal flag in this context: "
               + tokens[i]);
         }
      }
    }

   /**
    * Returns the text before the first semicolon, e.g. "a;require" gives "a"; without a semicolon
    * the string is returned unchanged.
    */
   private static String stripFlags(final String raw) {
      int firstSemi;

      if ((firstSemi = raw.indexOf((int) ';')) != -1) {
         return raw.substring(0, firstSemi);
      } else {
         return raw;
      }
   }

   private static boolean hasExplicitFlag(final String raw) {
      // The flag must match a whole token: "x;explicitly" does not count, but "x;explicit" and
      // "x;explicit;require" do.
      if (raw.endsWith(";explicit") || (raw.indexOf(";explicit;") != -1)) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean hasRequireFlag(final String raw) {
      if (raw.endsWith(";require") || (raw.indexOf(";require;") != -1)) {
         return true;
      } else {
         return false;
      }
   }

   private static void applyCapabilityProperty(final AppConfig appConfig,
                                               final String[] property) {
      // Needs key, sector and message type before those elements can be read; the SDP-field check
      // below then requires at least one field.
      if (property.length < 3) {
         throw new IllegalArgumentException("Property is malformed, wrong number of elements: "
            + formatPropertyValues(property));
      }

      // Sector is a session, framed media or stream media
      final int sector;

      if ("Session".equals(property[1])) {
         // The sector numbers 0 to 3 and the message types 0 (request) and 1 (response) must match
         // the tables in addCapabilityEntries, or round trips would put fields in the wrong
         // sector.
         sector = 0;
      } else if ("Framed".equals(property[1])) {
         sector = 1;
      } else if ("StreamAudio".equals(property[1])) {
         sector = 2;
      } else if ("StreamVideo".equals(property[1])) {
         sector = 3;
      } else {
         throw new IllegalArgumentException("Property  is malformed, "
            + "unknown sector ID: " + formatPropertyValues(property));
      }

      if (!"Req".equals(property[2]) && !"Resp".equals(property[2])
         && !"Req_Resp".equals(property[2])) {
         throw new IllegalArgumentException("Property is malformed, "
            + "unknown message type: " + formatPropertyValues(property));
      }

      if (property.length < 4) {
         throw new IllegalArgumentException("Property is malformed, "
           + "illegal SDP session property: " + formatPropertyValues(property));
      }

      for (int i = 3; i < property.length; i++) {
         final String sdpPropertyStr = property[i];

         // An SDP field has the form <type>=<value>, e.g. "a=sendrecv"; the type character is then
         // checked against the sector's allowed set.
         if (sdpPropertyStr.length() < 2 || sdpPropertyStr.charAt(1) != '=') {
            throw new IllegalArgumentException("Property is malformed, illegal SDP session "
              + "property: " + formatPropertyValues(property));
         }

         final String legalCharacters;

         if (sector == 0) {
            legalCharacters = "vosiuepcbtrzka";
         } else {
            legalCharacters = "micbka";
         }

         if (legalCharacters.indexOf(sdpPropertyStr.charAt(0))
               != -1) {
            // Req_Resp stores the same field under both message types; on output it comes back as
            // two separate Req and Resp entries.
            if ("Req".equals(property[2]) || "Req_Resp".equals(property[2])) {
               appConfig.addCapabilityHeader(sector, 0,
                                             sdpPropertyStr);
            }

            if ("Resp".equals(property[2]) || "Req_Resp".equals(property[2])) {
               appConfig.addCapabilityHeader(sector, 1,
                                             sdpPropertyStr);
            }
         } else {
            throw new IllegalArgumentException("Property is malformed, illegal SDP session "
               + "property: " + formatPropertyValues(property));
         }
      }
   }

   private static void applyRegistrationProperty(final AppConfig appConfig,
                                                 final String[] property) {
      // Cannot trigger after normalization, which already requires at least three elements for
      // Reg.
      if (property.length < 2) { // Too few elements
         throw new IllegalArgumentException("Property is malformed, wrong number of elements: "
            + formatPropertyValues(property));
      }

      final CoreServiceConfig coreServiceConfig = appConfig.getCoreServiceConfig(property[1]);

      if (coreServiceConfig == null) {
         throw new IllegalArgumentException("Property  is malformed, "
            + "Reg specifies a core service that does not exist: "
            + formatPropertyValues(property));
      }
      // Parse the rest of the properties as headers
      for (int i = 2; i < property.length; i++) {
         final String header = property[i];

         // Only the presence of a colon is checked, e.g. "Foo: bar"; the header text is not
         // otherwise parsed.
         if (header.indexOf(':') == -1) {
            throw new IllegalArgumentException("Property  is malformed, "
               + "SIP headers must contain a colon: " + formatPropertyValues(property));
         }
         // Register the header
         coreServiceConfig.addRegistrationHeader(header);
      }
   }

   /**
    * Formats the content of an array for pretty printing.
    * @param property prepare for format
    * @return format result.
    */
   private static String formatPropertyValues(final String[] property) {
      if (property != null) {
         final StringBuffer result = new StringBuffer("{");

         for (int i = 0; i < property.length; i++) {
            if (i != 0) {
               result.append(", ");
            }

            result.append("\"").append(property[i]).append("\"");
         }

         result.append("}");

         return result.toString();
      } else {
         return "null";
      }
   }

   /**
    * Converts an AppConfig to its string array representation.
    * @param appCfg the application configuration
    * @return the properties describing the application configuration
    */
   public static String[][] appConfigToStringArray(final AppConfig appCfg) {
      final Vector registry = new Vector();

      // Stream is written only when at least one media type is supported, because an empty Stream
      // set would be rejected on parse.
      if (appCfg.isStreamMediaAudioSupported() || appCfg.isStreamMediaVideoSupported()) {
         final String supportedMediaTypes;

         if (appCfg.isStreamMediaAudioSupported()) {
            if (appCfg.isStreamMediaVideoSupported()) {
               supportedMediaTypes = "Audio Video";
            } else {
               supportedMediaTypes = "Audio";
            }
         } else {
            supportedMediaTypes = "Video";
         }

         registry.addElement(new String[]{"Stream",
                                          supportedMediaTypes});
      }

      // If framed, create property for framed MIME types
      if (appCfg.isFramedMediaSupported()) {
         registry.addElement(new String[]{"Framed",
                             joinWithSpaces(appCfg.getFramedMediaMimeTypes())});
      }

      if (appCfg.isBasicMediaSupported()) {
         registry.addElement(new String[]{"Basic",
            joinWithSpaces(appCfg.getBasicMediaMimeTypes())});
      }

      if (appCfg.getSupportedEventPackages().length != 0) {
         registry.addElement(new String[]{"Event",
            joinWithSpaces(appCfg.getSupportedEventPackages())});
      }

      if (appCfg.getWritableHeaders().length != 0) {
         registry.addElement(new String[]{"Write",
            joinWithSpaces(appCfg.getWritableHeaders())});
      }

      if (appCfg.getReadableHeaders().length != 0) {
         registry.addElement(new String[]{"Read",
            joinWithSpaces(appCfg.getReadableHeaders())});
      }

      addCoreServiceEntries(appCfg, registry);

      addCapabilityEntries(appCfg, registry);

      final String[][] result = new String[registry.size()][];

      for (int i = 0; i < registry.size(); i++) {
         result[i] = (String[]) registry.elementAt(i);
      }

      return result;
   }

    /**
    * Adds the CoreService, Qos and Reg properties of every core service to the registry.
     * @param appCfg The application configuration.
     * @param registry The registry holding the properties.
    */
   private static void addCoreServiceEntries(final AppConfig appCfg, final Vector registry) {
      final Vector coreServiceIds = appCfg.getCoreServiceIds();

      for (int i = 0; i < coreServiceIds.size(); i++) {
         final String coreServiceId = (String) coreServiceIds.elementAt(i);
         final CoreServiceConfig coreServiceConfig = appCfg.getCoreServiceConfig(coreServiceId);

         registry.addElement(new String[]{"CoreService", coreServiceId,
            serializeIdentifiers(coreServiceConfig.getIaris()),
            serializeIdentifiers(coreServiceConfig.getIcsis()),
            serializeIdentifiers(coreServiceConfig.getFeatures())});

         // Extract all Qos properties associated with current core service
         final String[] qosContentTypes = coreServiceConfig.getQosContentTypes();

         for (int j = 0; j < qosContentTypes.length; j++) {
            final String contentType = qosContentTypes[j];
            final QualityOfService flowSpecSend = coreServiceConfig.getFlowSpecSend(contentType);
            final QualityOfService flowSpecReceive =
               coreServiceConfig.getFlowSpecReceive(contentType);

            registry.addElement(new String[]{"Qos", coreServiceId,
               contentType, flowSpecSend.toQosString(),
               (flowSpecReceive != null ? flowSpecReceive.toQosString() : "")});
         }

         // Only adds a property if we have registration headers
         final String[] registrationHeaders = coreServiceConfig.getRegistrationHeaders();

         // Reg needs at least one header on parse, so services without registration headers get no
         // entry.
         if (registrationHeaders.length > 0) {
            final String[] property = new String[registrationHeaders.length + 2];

            property[0] = "Reg";
            property[1] = coreServiceId;

            for (int j = 0; j < registrationHeaders.length; j++) {
               property[j + 2] = registrationHeaders[j];
            }

            registry.addElement(property);
         }
      }
   }

   /**
    * Adds a Cap property to the registry for every sector and message type that has capability
    * headers.
    * @param appCfg The application configuration
    * @param registry the registry
    */
   private static void addCapabilityEntries(final AppConfig appCfg, final Vector registry) {
      final int[] knownSectors = new int[]{
         0, 1,
         2, 3,
      };
      final String[] knownSectorsAsStrings = new String[]{
         "Session", "Framed", "StreamAudio", "StreamVideo",
      };
      final int[] knownMessageTypes = new int[]{
         0, 1,
      };
      final String[] knownMessageTypesAsStrings = new String[]{
         "Req", "Resp",
      };

      for (int i = 0; i < knownSectors.length; i++) {
         for (int j = 0; j < knownMessageTypes.length; j++) {
            final String[] capabilityHeaders =
               appCfg.getCapabilityHeaders(knownSectors[i], knownMessageTypes[j]);

            if (capabilityHeaders.length > 0) {
               final String[] property = new String[capabilityHeaders.length + 3];

               property[0] = "Cap";
               property[1] = knownSectorsAsStrings[i];
               property[2] = knownMessageTypesAsStrings[j];

               for (int k = 0; k < capabilityHeaders.length; k++) {
                  property[k + 3] = capabilityHeaders[k];
               }

               registry.addElement(property);
            }
         }
      }
   }

   /**
    * Reads the application properties of the application identified by the application index
    * from the platform integration and converts them to an AppConfig.
    * @param appIdx application index
    * @return the application configuration, or null if there is no identity property
    * @throws ImsAppConfigException if the properties are malformed
    */
   public static AppConfig getAppConfigFromAppProperties(final int appIdx)
      throws ImsAppConfigException {
      final String[] appIdentity = readAppIdentity(appIdx);

      if (appIdentity == null) {
         return null;
      }

      final String className = appIdentity[1];
      final Vector appProperties = new Vector();

      addAppProperty("MicroEdition-IMS-" + appIdx + "-Stream",
                     "Stream", appProperties);

      addAppProperty("MicroEdition-IMS-" + appIdx + "-Basic",
                     "Basic", appProperties);

      addAppProperty("MicroEdition-IMS-" + appIdx + "-Framed",
                     "Framed", appProperties);

      addAppProperty("MicroEdition-IMS-" + appIdx + "-Event",
                     "Event", appProperties);

      addAppProperty("MicroEdition-IMS-" + appIdx + "-Read",
                     "Read", appProperties);

      addAppProperty("MicroEdition-IMS-" + appIdx + "-Write",
                     "Write", appProperties);

      // Add all CoreService properties for this index
      // Counter
      int propIdx = 1;
      // Start By trying to read MicroEdition-IMS-<index>-CoreService-1
      while (addMultiValueProperty("MicroEdition-IMS-" + appIdx + "-CoreService-" + propIdx,
                                   appProperties, "CoreService")) {
         propIdx++;
      }

      propIdx = 1;
      // Then read as many Qos properties as we can, they have indexes from 1..n
      while (addMultiValueProperty("MicroEdition-IMS-" + appIdx + "-Qos-" + propIdx,
                                   appProperties, "Qos")) {
         propIdx++;
      }

      propIdx = 1;
      while (addMultiValueProperty("MicroEdition-IMS-" + appIdx + "-Reg-" + propIdx,
                                   appProperties, "Reg")) {
         propIdx++;
      }

      propIdx = 1;
      while (addMultiValueProperty("MicroEdition-IMS-" + appIdx + "-Cap-" + propIdx,
               appProperties, "Cap")) {
         propIdx++;
      }

      // Create and populate array used to parse AppConfig
      final String[][] parseArray = new String[appProperties.size()][];
      appProperties.copyInto(parseArray);
      try {
         return AppConfigUtil.stringArrayToAppConfig(className, parseArray);
      } catch (IllegalArgumentException e) {
         Log.warn("AppConfigUtil.getAppConfigFromAppProperties() Couldn't parse application "
                  + "properties", e);
         // Only the message text is passed on. Bad flags or SDP type characters also arrive
         // here as IllegalArgumentException.
         throw new ImsAppConfigException(e.toString());
      }
   }

    /**
     * Adds a property {propertyKey, value} to properties when the application property
     * key has a value in the platform integration.
     *
     * @param key the application property key
     * @param propertyKey the property key to use
     * @param properties the properties to add to
     */
   private static void addAppProperty(final String key,
                                      final String propertyKey, final Vector properties) {
      final PlatformIntegration pi = PlatformIntegrationHandler.getPlatformIntegration();
      final String value = pi.getApplicationProperty(key);

      if (value != null) {
         properties.addElement(new String[]{propertyKey, value});
      }
   }

   /**
    * Reads the comma separated application property key from the platform integration.
    * If it has a value, a property is added with propertyName at position 0 and the trimmed
    * values starting from position 1.
    *
    * @param key the application property key
    * @param properties the properties to add to
    * @param propertyName the property key to use
    * @return true if the application property has a value, otherwise false.
    */
   private static boolean addMultiValueProperty(final String key, final Vector properties,
                                                final String propertyName) {
      final PlatformIntegration pi = PlatformIntegrationHandler.getPlatformIntegration();
      final String value = pi.getApplicationProperty(key);

      if (value != null) {
         // An empty string gives a property without values
         final String[] values;
         if ("".equals(value)) {
            values = new String[] {};
         } else {

            values = splitCommaList(value);
         }
         final String[] property = new String[values.length + 1];

         property[0] = propertyName;

         for (int i = 0; i < values.length; i++) {
            property[i + 1] = values[i];
         }

         properties.addElement(property);

         return true;
      } else {
         return false;
      }
   }

   /**
    * Retrieve application identifier from the identity property of the application.
    * @param appIdx application index
    * @return the application identifier, or null if there is no identity property
    * @throws ImsAppConfigException if the identity property is malformed
    */
   public static String getAppIdFromAppProperties(final int appIdx) throws ImsAppConfigException {
      final String[] identity = readAppIdentity(appIdx);

      if (identity != null) {
         return identity[0];
      }

      return null;
   }

   /**
    * Identity must be exactly "<app id>,<class name>" with both parts non-empty after trimming; a
    * missing property yields null rather than an error.
    */
   private static String[] readAppIdentity(final int appIdx) throws ImsAppConfigException {
      String key = "MicroEdition-IMS-" + appIdx + "-Identity";
      final PlatformIntegration pi = PlatformIntegrationHandler.getPlatformIntegration();

      // The variable is reused: after this line it holds the property value, not the key.
      key = pi.getApplicationProperty(key);
      if (key == null) {
          return null;
      }

      final String[] appIdentity = splitCommaList(key);

      if (appIdentity.length != 2) {
         throw new ImsAppConfigException("Wrong number of arguments in identity property");
      } else {
         if (appIdentity[0].length() == 0 || appIdentity[1].length() == 0) {
            throw new ImsAppConfigException("class or app ID is empty");
         }
      }

      return appIdentity;
   }

    /**
     * Parse the comma separated list specified as parameter and return the tokenized elements
     * of parameter commalist within a string array.
     * @param commalist
     * @return split item in string array.
     */
    private static String[] splitCommaList(final String commalist) {
      // Items are trimmed, so "a , b" gives "a" and "b"; empty items can still occur and are
      // checked by the caller.
      final String[] strArray = StringUtil.tokenize(commalist, ',');

      for (int i = 0; i < strArray.length; i++) {
          strArray[i] = strArray[i].trim();
      }
      return strArray;
    }

   // Converts white space or comma separated sets into an array of string with the elements
   // of the set in the order they appear
   // Throws an illegal argument exception if the set is malformed (duplicates are not allowed)
   // An empty set is allowed.
   private static String[] parseSet(final String str, final boolean caseSensitive) {
      if ("".equals(str)) {
         return new String[]{};
      }

      // A vector used to collect the items
      final Vector strings = new Vector();
      // A quick way to buffer characters between delimiters
      StringBuffer currentToken = new StringBuffer();

      for (int i = 0; i < str.length(); i++) {
         final char currentChar = str.charAt(i);

         if ((currentChar == ' ') || (currentChar == '\t') || (currentChar == '\n')
               || (currentChar == '\r') || (currentChar == '\f') || (currentChar == ',')) {
            if (currentToken.length() > 0) {
               strings.addElement(currentToken.toString());
               currentToken = new StringBuffer();
            }
         } else {
            currentToken.append(currentChar);
        }
      }

      // Add the last element if it exists, handles cases when last element
      // is terminated with a delimiter and when it isn't.
      if (currentToken.length() > 0) {
         strings.addElement(currentToken.toString());
      }

      // Populate an array of appropriate size
      final String[] strArray = new String[strings.size()];
      strings.copyInto(strArray);

      for (int i = 0; i < strArray.length; i++) {
         for (int j = i + 1; j < strArray.length; j++) {
            final boolean equal;

            if (caseSensitive) {
               equal = strArray[i].equals(strArray[j]);
            } else {
               equal = strArray[i].equalsIgnoreCase(strArray[j]);
            }

            if (equal) {
               throw new IllegalArgumentException(
                  "Set contains duplicates, item " + i + " ,\"" + strArray[i]
                  + "\", is equal to item " + j + " ,\"" + strArray[j]
                  + "\", string: " + str);
            }
         }
      }

      return strArray;
   }

   // Serialize a set as a single space separated string
   private static String joinWithSpaces(String[] strArray) {
      final StringBuffer result = new StringBuffer();

      for (int i = 0; i < strArray.length; i++) {
         if (i != 0) {
            result.append(" ");
         }

         result.append(strArray[i]);
      }

      return result.toString();
   }

   // Method for serializing an array of Service identifier to a space separated string,
   // appending the explicit and then the require flag if set, each preceded by a semicolon.
   // e.g. ";explicit;require"
   private static String serializeIdentifiers(ServiceIdentifier[] set) {
      final String[] tempStrArray = new String[set.length];

      for (int i = 0; i < set.length; i++) {
         final StringBuffer temp = new StringBuffer();
         temp.append(set[i].getName());

         if (set[i].isExplicit()) {
            temp.append(";explicit");
         }

         if (set[i].isRequired()) {
            temp.append(";require");
         }

         tempStrArray[i] = temp.toString();
      }

      return joinWithSpaces(tempStrArray);
   }
}
