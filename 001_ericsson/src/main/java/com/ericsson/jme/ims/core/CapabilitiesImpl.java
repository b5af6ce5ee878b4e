package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.RequestHandler;
import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.core.media.MediaDescriptorImpl;
import com.ericsson.jme.ims.core.media.StreamMediaImpl;
import com.ericsson.jme.ims.platform.RemoteCapabilities;
import com.ericsson.jme.ims.platform.ServiceManager;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.ConfigurationManager;
import com.ericsson.jme.ims.util.CapabilitiesUtil;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

import javay.microedition.ims.Configuration;
import javay.microedition.ims.ServiceClosedException;
import javay.microedition.ims.core.Capabilities;
import javay.microedition.ims.core.CapabilitiesListener;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipServerConnection;

/**
 * Capability query (SIP OPTIONS) for one remote user. State runs STATE_INACTIVE to STATE_PENDING
 * to STATE_ACTIVE, or back to STATE_INACTIVE on failure. Only STATE_INACTIVE allows a new query,
 * and only STATE_ACTIVE allows the remote identities and capabilities to be read.
 */
public class CapabilitiesImpl
      extends ServiceMethodImpl
      implements RequestHandler, Capabilities {
   private CapabilitiesListener capabilitiesListener;
   private String[] remoteUserIds;
   private String[] contactHeaders;
   private ConfigurationManager configurationManager;
   // 1 = inactive, 2 = pending, 3 = active
   private int state = STATE_INACTIVE;
   private RemoteCapabilities remoteCapabilities = null;

   /**
    * Constructor
    *
    * @param service is the CoreService
    * @param localUserId is the local Id
    * @param remoteUserId is remote user Identity
    * @param originated if originated, create a send request, else create a received request
    */
   public CapabilitiesImpl(ServiceImpl service, String localUserId, String remoteUserId, boolean originated) {
      // The method name "OPTIONS" is fixed here. notifyResponse checks for the same value before
      // it stores a response as previous.
      super(service, localUserId, "OPTIONS", remoteUserId, originated);
      Log.debug("CapabilitiesImpl.new() Created.");

      // Fails fast at construction, so later code can use configurationManager without a null
      // check.
      configurationManager = ConfigurationManager.getInstance();
      if (configurationManager == null) {
         throw new IllegalArgumentException("ImsConfiguration.getInstance: Failed creating configurationManager");
      }
   }


   /**
    * CallBack, a request had arrived for us.
    *
    *
    * @param ssc the SipServerConnection that contains the request.
    */
   public void processRequest(SipServerConnection ssc) {
      // Answers an incoming OPTIONS with 200 OK. It lists every associated identity, the Allow
      // list and an SDP built from every registered service. Any exception is only logged, so the
      // caller never sees a failure. The connection is closed in every case.
      try {
         MessageImpl queryRequest = MessageImpl.createReceivedMessage(getService().getAppConfig(), ssc);
         ServiceManager serviceManager = ServiceManager.getInstance();

         String contactHeader = serviceManager.createContactHeaderFeatureParamsForCapabilities();

         // Slot 1 holds the latest request/response pair. Clearing it first means a previous
         // exchange's messages are not mixed with this one.
         clearPrevious(1);
         addPreviousRequest(1, queryRequest);

         MessageImpl queryResponse = (MessageImpl) getNextResponse();
         queryResponse.setStatusCode(StatusCode.SC_200_OK);

         // The identities are joined with commas and no spaces. For example, {"a","b"} becomes
         // "a,b". An empty array gives an empty header value.
         String[] userIds = serviceManager.getAssocistedURIs();
         StringBuffer preferredId = new StringBuffer();
         for (int i = 0; i < userIds.length; ++i) {
            if (i == 0) {
               preferredId.append(userIds[i]);
            } else {
               preferredId.append("," + userIds[i]);
            }
         }
         queryResponse.addHeaderInternal("P-Preferred-Identity", preferredId.toString());

         queryResponse.addDelayedHeaderParameters("Contact", contactHeader);
         queryResponse.addHeaderInternal("Allow", "OPTIONS, REFER, INVITE, REGISTER, SUBSCRIBE, PUBLISH, ACK , CANCEL, BYE");

         // create the sdp
         String sdp = buildSdp();
         MessageBodyPartImpl bodyPart =
            (MessageBodyPartImpl) queryResponse.createBodyPart();
         bodyPart.setHeader("Content-Type", "application/sdp");
         bodyPart.setContent(sdp.getBytes());

         // The response is sent before it is recorded as previous. If sending throws, slot 1 holds
         // only the request.
         sendResponseTo(queryRequest);
         addPreviousResponse(1, queryResponse);
         Log.debug("CapabilitiesImpl.processRequest() Responded 200 OK.");
      } catch (Exception e) {
         Log.error("CapabilitiesImpl.processRequest(), unhandled exception", e);
      } finally {
         try {
            ((Connection)ssc).close();
         } catch (IOException e) {
            Log.error("CapabilitiesImpl.processRequest(), close failed", e);
         }
      }
   }


   /**
    * A helper method, builds up the sdp based on the current configurationobject.
    *
    *
    * @return A string containing a sdp.
    */
   private String buildSdp() {
      // The SDP is the session part followed by one media section per kind that any service
      // supports. It always includes the session part, even when no media is supported.
      Log.debug("CapabilitiesImpl.createSDP");
      Vector acceptTypes = new Vector();
      StringBuffer sdp = new StringBuffer();
      String localHostAddress = null;

      try {
         localHostAddress = getService().getLocalHostAddr();
      } catch (IOException e) {
         String message =
            "SessionImpl.SessionImpl(): SipConnectionNotifier is closed, this should never happen.";
         Log.error(message, e);
         // The IOException is turned into an unchecked exception. processRequest logs it, but
         // queryCapabilities lets it reach the caller, with state already set to STATE_PENDING.
         throw new RuntimeException(message);
      }
      // A null local address falls back to loopback, so the SDP always has a connection address.
      if (localHostAddress == null) {
         localHostAddress = "127.0.0.1";
      }

      SessionDescriptorImpl sessiondesc = new SessionDescriptorImpl(getLocalUserId(), localHostAddress);
      sdp.append(sessiondesc.createSdp());

      ServiceManager svcmgr = ServiceManager.getInstance();
      ServiceImpl[] services = svcmgr.getServices();

      boolean messageSupported = false;
      boolean streamAudioSupported = false;
      boolean streamVideoSupported = false;

      // Capabilities are the union over all services, not just this one. One service supporting
      // audio is enough to advertise audio.
      for (int i = 0; i < services.length; i++) {
         AppConfig appConfig = services[i].getAppConfig();
         if (appConfig.isFramedMediaSupported()) {
            messageSupported = true;
            String[] at = appConfig.getFramedMediaMimeTypes();
            for (int j = 0; j < at.length; j++) {
               // Collects unique framed MIME types in first-seen order. The list is not written
               // into the SDP below, which always advertises text/plain.
               if (!acceptTypes.contains(at[j])) {
                  acceptTypes.addElement(at[j]);
               }
            }
         }
         if (appConfig.isStreamMediaAudioSupported()) {
            streamAudioSupported = true;
         }
         if (appConfig.isStreamMediaVideoSupported()) {
            streamVideoSupported = true;
         }
      }

      if (messageSupported) {
         MediaDescriptorImpl framedMediaDesc = new MediaDescriptorImpl(
               "message",
               0, //port
               "TCP/MSRP",
               "*", //media format
               localHostAddress,
               new String[0]);
         // If the MIME type is something else than "text/plain" other
         // accept-types tags shall be placed here.
         framedMediaDesc.addAttributeInternal(
               "accept-types:text/plain");
         sdp.append(framedMediaDesc.createSdp());
      }

      if (streamAudioSupported) {
         MediaDescriptorImpl streamAudioDesc =
            StreamMediaImpl.createCapabilityAudioDesc(localHostAddress);
         sdp.append(streamAudioDesc.createSdp());
      }
      if (streamVideoSupported) {
         MediaDescriptorImpl streamVideoDesc =
            StreamMediaImpl.createCapabilityVideoDesc(localHostAddress);
         sdp.append(streamVideoDesc.createSdp());
      }

      Log.debug("CapabilitiesImpl.createSDP, returning: " +
         sdp.toString());
      return sdp.toString();
   }


   /**
    * Responses to this request shall be delivered to this method.
    */
   public void notifyResponse(SipClientConnection scc) {
      // receive(0L) reads the response that is already waiting without blocking. The connection is
      // closed on every path.
      try {
         scc.receive(0L);
         Log.debug("CapabilitiesImpl.notifyResponse: Got " +
            (((SipConnection)scc).getStatusCode()) +
            " for Method = " + (((SipConnection)scc).getMethod()));
         MessageImpl capabilitiesResponse = MessageImpl.createReceivedMessage(getService().getAppConfig(), scc);
         // Only responses whose method is OPTIONS are kept as the previous response and flagged to
         // expose their SDP body.
         if ("OPTIONS".equals(capabilitiesResponse.getMethod())) {
            addPreviousResponse(1, capabilitiesResponse);
            capabilitiesResponse.setGetBodyPartsReturnsSdp(true);
         }

         int status = ((SipConnection)scc).getStatusCode();
         Log.debug("CapabilitiesImpl.notifyResponse(): Status = " + status);
         // Any status other than 200, including other 2xx codes, counts as a failed query and
         // returns state to STATE_INACTIVE.
         if (status == StatusCode.SC_200_OK) {
            Log.debug("GOT 200 OK FROM OPTIONS REQUEST");
            SipConnection connection = (SipConnection) scc;
            String header = connection.getHeader("Content-Type");
            Log.debug("CapabilitiesImpl.handleOptionsResponse: SC_200_OK:Header Contains:Content-Type " + header);

            // Every Contact header is kept. The user ids and remote capabilities are derived from
            // the same array, so they match by index.
            contactHeaders = connection.getHeaders("Contact");
            remoteUserIds = extractUserIds(contactHeaders);
            remoteCapabilities = new RemoteCapabilities(CapabilitiesUtil.trimCapabilities(contactHeaders));
            // State is set to STATE_ACTIVE before the listener runs, so the callback can already call
            // hasCapabilities and getRemoteUserIdentities.
            state = STATE_ACTIVE;
            if (capabilitiesListener != null) {
               try {
                  capabilitiesListener.capabilityQueryDelivered(this);
               }
               catch (Exception e) {
                  Log.error("Application callback implementation throws exception", e);
               }
            }
         } else {
            state = STATE_INACTIVE;
            notifyQueryDeliveryFailed();
         }
      } catch (Exception e) {
         Log.error("CapabilitiesImpl.notifyResponse(), unhandled exception", e);
         state = STATE_INACTIVE;
         notifyQueryDeliveryFailed();
      } finally {
         try {
            ((Connection)scc).close();
         } catch (IOException e) {
            Log.error("CapabilitiesImpl.notifyResponse(), close failed", e);
         }
      }
   }


   /**
    * Extracts the user ids from a contact header.
    *
    *
    * @param contactHeader
    * @return A String array of user ids.
    */
   private static String[] extractUserIds(String[] contactHeader) {
      int startIndex;
      int indexOf;
      String[] userIds = new String[contactHeader.length];

      for (int i = 0; i < contactHeader.length; ++i) {
         startIndex = contactHeader[i].indexOf(':', contactHeader[i].indexOf('<')) + 1;
         indexOf = contactHeader[i].indexOf(">");
         userIds[i] = contactHeader[i].substring(startIndex, indexOf);
      }
      return userIds;
   }


   /**
    * Query for capabilities, starts the asynchronous operation.
    *
    *
    * @param includeSDP indicate if the message contains an sdp or not.
    * @throws ServiceClosedException thrown if this service is not open.
    */
   public void queryCapabilities(boolean includeSDP) throws ServiceClosedException {
      String sdp;
      // Check if state is correct
      if (state != STATE_INACTIVE) {

         throw new IllegalStateException("queryCapabilities only allowed when in state STATE_INACTIVE (state = " + state + ")");
      }
      if (!isServiceOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }

      // State becomes STATE_PENDING before the request is built. An exception after this point and before the
      // send try block leaves the object pending, and a new query is refused.
      state = STATE_PENDING;
      MessageImpl queryRequest = (MessageImpl) getNextRequest();
      queryRequest.setMethod("OPTIONS");

      String contactHeader = ServiceManager.getInstance().createContactHeaderFeatureParamsForCapabilities();
      // Expires 0 goes with the Contact header that carries the feature parameters for this query.
      queryRequest.addHeaderInternal("Expires", "0");
      queryRequest.addDelayedHeaderParameters("Contact", contactHeader);

      clearPrevious(1);
      queryRequest.addHeaderInternal("Allow", "OPTIONS, REFER, INVITE, REGISTER, SUBSCRIBE, PUBLISH, ACK , CANCEL, BYE");

      // create sdp
      if (includeSDP) {
         sdp = buildSdp();
         MessageBodyPartImpl bodyPart =
            (MessageBodyPartImpl) queryRequest.createBodyPart();
         bodyPart.setHeaderInternal("Content-Type",
            "application/sdp");
         bodyPart.setContent(sdp.getBytes());
      }
      try {
         sendRequest();
         // The request is recorded as previous only after a successful send. If the send fails,
         // state returns to STATE_INACTIVE and the failure listener is notified.
         addPreviousRequest(1, queryRequest);
      } catch (Exception e) {
         Log.warn("Exception when sending capabilities request.", e);
         state = STATE_INACTIVE;
         this.notifyQueryDeliveryFailed();
      }
   }

   /**
    * @return the user identities that has identities built, remote contacts
    * we only get the ones after the scheme ("sip:" or "sips:")
    */
   public String[] getRemoteUserIdentities() {
      Log.debug("CapabilitiesImpl.getRemoteUserIdentities");
      if (state != STATE_ACTIVE) {
         throw new IllegalStateException("getRemoteContacts only allowed when in state STATE_ACTIVE (state = " + state + ")");
      }

      Vector v = new Vector();
      for (int i = 0; i < remoteUserIds.length; ++i) {
         String contact = remoteUserIds[i];
         if (contact.indexOf("@") > 0) {
            v.addElement(contact);
         }
      }
      String[] str = new String[v.size()];
      v.copyInto(str);
      return str;
   }


   /**
    * @return the getState.
    */
   public int getState() {
      return state;
   }

   public void setListener(CapabilitiesListener theListener) {
      capabilitiesListener = theListener;
   }

   /**
    * Checks each kind of support the local app declares against the remote capabilities. Every
    * check must pass, and one that fails skips the rest. An app that declares nothing returns
    * true.
    */
   public boolean hasCapabilities(String appId) {
      if (state != STATE_ACTIVE) {
         throw new IllegalStateException("hasCapabilities only allowed when in state STATE_ACTIVE (state = " + state + ")");
      }

      if (appId == null) {
         throw new IllegalArgumentException("appId argument is null");
      }

      //check that appId is valid
      boolean validAppId = false;
      String[] localAppIds = Configuration.getConfiguration().getLocalAppIds();
      for (int i = 0; i < localAppIds.length; i++) {
         // The appId is matched ignoring case, but the config lookup below uses the caller's
         // original spelling.
         if (localAppIds[i].equalsIgnoreCase(appId)) {
            validAppId = true;
         }
      }
      if (!validAppId) {
         throw new IllegalArgumentException("appId argument is invalid");
      }

      boolean result = true;
      ConfigurationManager cm = ConfigurationManager.getInstance();
      AppConfig appconfig = cm.getConfigFromRegistry(appId);

      if (appconfig.isBasicMediaSupported()) {
         result = CapabilitiesUtil.basicMediaIsCompatible(appconfig, remoteCapabilities);
      }

      if (result && appconfig.isFramedMediaSupported()) {
         result = remoteCapabilities.isFramedMediaSupported();
      }

      if (result && appconfig.getCoreServiceIds() != null) {
         result = CapabilitiesUtil.coreServicesAreCompatible(appconfig, remoteCapabilities);
      }

      if (result && appconfig.isStreamMediaAudioSupported()) {
         result = remoteCapabilities.isAudioSupported();
      }

      if (result && appconfig.isStreamMediaVideoSupported()) {
         result = remoteCapabilities.isVideoSupported();
      }

      if (result && appconfig.getSupportedEventPackages() != null) {
         result = CapabilitiesUtil.eventPackagesAreCompatible(appconfig, remoteCapabilities);
      }

      return result;
   }

   /**
    * Exceptions thrown by the listener are logged and swallowed so they cannot break the SIP
    * callback thread.
    */
   private void notifyQueryDeliveryFailed() {
      if (capabilitiesListener != null) {
         try {
            capabilitiesListener.capabilityQueryDeliveryFailed(this);
         }
         catch (Exception e) {
            Log.error("Application callback implementation throws exception", e);
         }
      }
   }
}
