/*
 * Keeps the single registry of IMS core services in this process and dispatches the SIP requests
 * that reach them. createService parses a connector name and checks the registry configuration. It
 * then takes a SipConnectionNotifier shared per user id and tries registration up to three times
 * before adding the service. destroyService reverses this and closes the notifier once no
 * remaining service uses that id. As listener of every notifier it opens, notifyRequest routes
 * each request by dialog id or by Accept-Contact score, answering 480 when no service takes it;
 * connection state goes to one ConnectionStateListener.
 */
package com.ericsson.jme.ims.platform;

import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.core.CoreServiceImpl;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.ConfigurationManager;
import com.ericsson.jme.ims.platform.configuration.CoreServiceConfig;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.AcceptContactHeaderUtil;
import com.ericsson.jme.ims.util.ContactHeaderUtil;
import com.ericsson.jme.ims.util.JSR180Fix;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;
import com.ericsson.jme.ims.util.StringUtil;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import javay.microedition.ims.ConnectionStateListener;
import javay.microedition.ims.ImsException;
import javay.microedition.io.Connector;
import javay.microedition.sip.SipConnectionNotifier;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipException;
import javay.microedition.sip.SipHeader;
import javay.microedition.sip.SipServerConnection;
import javay.microedition.sip.SipServerConnectionListener;

/**
 * Each notifier opened in createSipConnectionNotifier gets this object as its listener, so
 * notifyRequest runs for requests arriving on any of them.
 */
public final class ServiceManager implements SipServerConnectionListener {
  /**
   * Created on the first getInstance call and then returned by every later call.
   */
  private static ServiceManager instance; // Singleton

  /**
   * Keys are the explicit userId, or the platform public user identity when none was given;
   * services sharing a key share one notifier.
   */
  private Hashtable notifiersByUserId = new Hashtable();
  /**
   * Only successfully registered services, in creation order; order matters because routeRequest
   * falls back to the first element and gives score ties to the earlier one.
   */
  private Vector services;

  private ConnectionStateListener listener;
  /**
   * Reset to false at the start of each createService and when the last service is destroyed; set
   * true only by a successful registration.
   */
  private boolean connected = false;

  /**
   * Only grows: setAssociatedURIs adds new entries and never removes any.
   */
  private Vector associatedUris = new Vector();
  /**
   * Together with lastCallId, holds the last request notifyRequest finished handling, so a
   * repeated out-of-dialog request can be dropped.
   */
  private String lastMethod = null;
  private String lastCallId = null;

  private ServiceManager() {
    Log.debug("ServiceManager():Constructor");
    services = new Vector();
  }

  public static ServiceManager getInstance() {
    Log.debug("ServiceManager.getInstance()");
    if (instance == null) {
      instance = new ServiceManager();
    }
    return instance;
  }

  /**
   * Returns a new array, so callers can iterate it while the Vector changes; an empty Vector gives
   * a zero-length array, never null.
   */
  public ServiceImpl[] getServices() {
    final int nbrServices = services.size();
    ServiceImpl[] srvArray;
    if (nbrServices > 0) {
      srvArray = new ServiceImpl[nbrServices];
      for (int i = 0; i < nbrServices; i++) {
        srvArray[i] = (ServiceImpl) services.elementAt(i);
      }
    } else {
      srvArray = new ServiceImpl[0];
    }
    return srvArray;
  }

  /**
   * Ids come back in the same order as getServices.
   */
  public String[] getServiceIds() {
    String[] ids = new String[services.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = ((ServiceImpl) services.elementAt(i)).getServiceId();
    }
    return ids;
  }

  public void destroyService(CoreServiceImpl service) throws IOException {
    Log.debug("ServiceManager.destroyService(): Removing service from list.");
    // Removing first means the user-id scan below sees only the services that remain.
    services.removeElement(service);

    Log.debug("ServiceManager.destroyService(): Deregister");
    // The notifier is closed only when deregistration succeeds and no remaining service shares
    // its user id. Otherwise it stays mapped under the user id and is reused by the next
    // createService with that id.
    boolean deregister = RegistrationManager.getInstance().deregister(service);
    String defaultUserId = service.getDefaultUserId();
    // The loop runs only while deregister is still true, so a failed deregistration skips it. It
    // turns false at the first remaining service with the same default user id. Example: A and B
    // both use id x; destroying A leaves B, so the notifier for x is kept.
    for (int i = 0; deregister && i < services.size(); i++) {
      deregister = !defaultUserId.equals(((ServiceImpl) services.elementAt(i)).getDefaultUserId());
    }
    if (deregister) {
      SipConnectionNotifier notifier = (SipConnectionNotifier)
          notifiersByUserId.get(defaultUserId);
      notifiersByUserId.remove(defaultUserId);
      notifier.close();
    }

    // If we have no more services notify imsDisconnected.
    if (services.isEmpty()) {
      // Cleared before the callback, so a listener that queries isConnected sees false.
      this.connected = false;
      if (listener != null) {
        try {
          // Exceptions from the application callback are logged and swallowed, so destroyService
          // still returns normally.
          listener.imsDisconnected();
        } catch (Exception e) {
          Log.error("Application callback implementation " +
                    "throws exception", e);
        }
      }
    }
  }

  /**
   * Tries random ports until one opens, stopping after 101 attempts or about five seconds,
   * whichever comes first, and rethrows the last failure if none opened.
   */
  private SipConnectionNotifier createSipConnectionNotifier() throws
      IOException {
    int retries = 0;
    SipConnectionNotifier connection = null;
    IOException lastException = null;

    // Deadline five seconds from now; it is checked only after an attempt, so a slow final open
    // can run past it.
    long timeoutMillis = System.currentTimeMillis() + 5000;
    boolean retry = true;
    while (retry) {
      // Choose a random port in the dynamic port range.
      final int port = new Random().nextInt(16384) + 49152;
      try {
        // The URL takes the form "sip:" + port + ";transport=" + the platform transport; for port
        // 50000 and transport tcp that is sip:50000;transport=tcp.
        connection = (SipConnectionNotifier)
            Connector.open("sip:" + port + ";transport=" +
            PlatformIntegrationHandler.getPlatformIntegration().
                getTransport());
        // Without this the notifier would not deliver incoming requests to notifyRequest.
        connection.setListener(this);
        Log.debug("ServiceManager.createSipConnectionNotifier(): " +
            "Listening on adress: " + connection.getLocalAddress());
        Log.debug("ServiceManager.createSipConnectionNotifier(): " +
                  "Listening on port: " + connection.getLocalPort());
        // Success ends the loop; the retry and timeout checks below can only set retry false
        // again.
        retry = false;
      } catch (IOException e) {
        // Log warning and continue until too many retries or timed out.
        Log.warn("ServiceManager.createSipConnectionNotifier(), " +
                 "failed to open connection.", e);
        lastException = e;
      }

      // Pre-increment counts the attempt just made: after attempt 100 retries is 100, which does
      // not exceed 100, and after attempt 101 it is 101 and the loop ends.
      if (++retries > 100) {
        Log.info("ServiceManager.createSipConnectionNotifier(), " +
                 "too many retries, giving up.");
        retry = false;
      }
      if (System.currentTimeMillis() > timeoutMillis) {
        Log.info("ServiceManager.createSipConnectionNotifier(), " +
                 "opening connection took too long, giving up.");
        retry = false;
      }
    }

    // Rethrowing lastException gives the caller the actual open failure; the generic IOException
    // is used only when none was recorded.
    if (connection == null) {
      if (lastException != null) {
        throw lastException;
      } else {
        throw new IOException("Failed to open connection");
      }
    }

    return connection;
  }

  public ServiceImpl createService(final String connectorName) throws
      IOException, ImsException {
    Log.debug("ServiceManager.createService() Creating core service: " +
              connectorName);
    if (connectorName.indexOf(':') == -1) {
      throw new IllegalArgumentException("Couldn't parse connector name: " +
          connectorName);
    }
    String serviceType = connectorName.substring(0,
        connectorName.indexOf(":"));
    String paramString = connectorName.substring(connectorName.indexOf(":") + 1);

    String[] params = StringUtil.tokenize(paramString, ';');
    if (params.length == 0) {
      throw new IllegalArgumentException("Couldn't parse appId from " +
          "connector name: " + connectorName);
    }
    // The first parameter must begin with "//", so "imscore:myapp" is rejected.
    if (!params[0].startsWith("//")) {
      throw new IllegalArgumentException("Couldn't parse connector name: " +
          connectorName);
    }
    String appId = params[0].substring(2);

    String userId = null;
    // Defaults to the empty serviceId when none is given; userId stays null, and the service
    // then uses the platform's public user identity.
    String serviceId = "";
    for (int i = 1; i < params.length; i++) {
      String param = params[i];
      // Params without '=' are skipped silently. Names match case-insensitively, a later duplicate
      // overrides an earlier one, and the value is everything after the first '='.
      if (param.indexOf("=") == -1) {
        continue;
      }
      String type = param.substring(0, param.indexOf("="));
      if (type.equalsIgnoreCase("userId")) {
        userId = param.substring(param.indexOf("=") + 1);
      } else if (type.equalsIgnoreCase("serviceId")) {
        serviceId = param.substring(param.indexOf("=") + 1);
      }
    }

    return createService(serviceType, appId, userId, serviceId);
  }

  /**
   * Validation order: service type, configured appId, configured serviceId, registry consistency,
   * userId syntax, duplicate appId and serviceId. Only then is a notifier obtained and
   * registration attempted.
   */
  public ServiceImpl createService(final String serviceType,
                                   final String appId,
                                   final String userId,
                                   final String serviceId) throws IOException {
    Log.debug("Creating Service with, serviceType: " + serviceType +
        ", appId: " + appId + ", userId: " + userId + ", serviceId: " +
        serviceId);

    if (!"imscore".equals(serviceType)) {
      // ConnectionNotFoundException is an IOException, so callers see unknown types as I/O
      // failures.
      throw new ConnectionNotFoundException("Unknown service type: " +
                                            serviceType);
    }

    ConfigurationManager config = ConfigurationManager.getInstance();
    if (appId == null || !config.isApplicationConfiguredInRegistry(appId)) {
      throw new ConnectionNotFoundException("Invalid applicationId: " + appId);
    }
    AppConfig appConfig = config.getConfigFromRegistry(appId);
    CoreServiceConfig serviceConfig = appConfig.getCoreServiceConfig(serviceId);

    if (serviceConfig == null) {
      throw new IllegalArgumentException("Invalid serviceId: " + serviceId);
    }

    // Check that the AppId is configured correctly
    boolean correctConfiguration = false;
    // The registry counts as consistent when at least one capability is present: stream or framed
    // media, basic MIME types, event packages, IARIs, ICSIs or features. An application with none
    // is rejected.
    if (appConfig.isStreamMediaAudioSupported() ||
        appConfig.isStreamMediaVideoSupported() ||
        appConfig.isFramedMediaSupported() ||
        (appConfig.getBasicMediaMimeTypes().length != 0) ||
        (appConfig.getSupportedEventPackages().length != 0) ||
        (serviceConfig.getIaris().length != 0) ||
        (serviceConfig.getIcsis().length != 0) ||
        (serviceConfig.getFeatures().length != 0)
        ) {
      correctConfiguration = true;
    }
    if (!correctConfiguration) {
      throw new IOException("The registry is not consistent");
    }

    if (userId != null && !ValidatorUtil.isValidUserId(userId)) {
      throw new IllegalArgumentException("Invalid userId: " + userId);
    }

    // Make sure that this application is not already connected
    for (int i = 0; i < services.size(); i++) {
      ServiceImpl service = (ServiceImpl) services.elementAt(i);
      // Both ids compare case-insensitively, so "App" and "app" count as the same application.
      if (service.getAppId().equalsIgnoreCase(appId) &&
          service.getServiceId().equalsIgnoreCase(serviceId)) {
        throw new IllegalArgumentException("A Service with appId: " +
                                           appId + " and serviceId: " +
                                           serviceId +
                                           " already created");
      }
    }
    // Forcing false guarantees the registration loop runs at least once; isConnected also reports
    // false while this call is in progress or after it fails.
    connected = false;

    int retries = 0;
    ServiceImpl srv = null;

    // reuse an existing SipConnectionNotifier if one is available, keyed like destroyService
    // by the service's default user id
    SipConnectionNotifier connection;
    String notifierKey = userId != null ? userId :
        PlatformIntegrationHandler.getPlatformIntegration().getPublicUserIdentity();
    // The notifier is stored before registration, so when registration fails it stays mapped and
    // the next createService with this key reuses it.
    if (notifiersByUserId.containsKey(notifierKey)) {
      connection = (SipConnectionNotifier)
          notifiersByUserId.get(notifierKey);
    } else {
      connection = createSipConnectionNotifier();
      notifiersByUserId.put(notifierKey, connection);
    }

    long timestamp = System.currentTimeMillis();

    // Up to three attempts, each building a fresh CoreServiceImpl on the same notifier. A failed
    // attempt sleeps one second, including the last, so total failure costs at least about three
    // seconds.
    while (!connected && retries < 3) {
      Log.info("ServiceManager.createService(): " + serviceType);

      srv = new CoreServiceImpl(appId, appConfig,
                                serviceId, userId, connection);

      Log.info("ServiceManager.createService(), trying to register.");
      connected = RegistrationManager.getInstance().register(srv);
      if (!connected) {
        Log.info("ServiceManager.createService(), failed to register.");
        try {
          // Interruption is ignored and the loop continues.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
      retries++;
    }

    if (!connected) {
      throw new IOException("ServiceManager.createService(), unable to register");
    }

    // Added only after registration succeeded, so routeRequest, destroyService and the capability
    // headers never see an unregistered service.
    services.addElement(srv);
    if (listener != null) {
      try {
        // Fires after every successful createService, not only the first.
        listener.imsConnected();
      } catch (Exception e) {
        Log.error("Application callback implementation " +
                  "throws exception", e);
      }
    }
    Log.debug("ServiceManager.createService(), finished in " +
              (System.currentTimeMillis() - timestamp) + " ms.");

    return srv;
  }

  /**
   * Builds the list with justAddedService first, followed by all stored services. Example: two
   * stored plus one new gives length 3, with the new one at index 0. A null argument yields just
   * the stored services.
   */
  public String createContactHeaderFeatureParamsForRegister(
      ServiceImpl justAddedService) {
    int includeFirst = 1;

    if (justAddedService == null) {
      includeFirst = 0;
    }

    Log.debug("createContactHeaderFeatureParamsForRegister, " +
              "services.size()=" + services.size() + ", " +
              "extra=" + includeFirst);

    ServiceImpl[] registeredServices =
        new ServiceImpl[services.size() + includeFirst];
    if (justAddedService != null) {
      registeredServices[0] = justAddedService;
    }

    for (int i = 0; i < services.size(); i++) {
      registeredServices[i + includeFirst] = (ServiceImpl) services.elementAt(i);
    }

    return buildContactHeaderFeatureParams(registeredServices);
  }

  public String createContactHeaderFeatureParamsForCapabilities() {
    ServiceImpl[] registeredServices = new ServiceImpl[services.size()];
    // copyInto keeps the Vector's order; the array was sized to the Vector just before.
    services.copyInto(registeredServices);
    return buildContactHeaderFeatureParams(registeredServices);
  }

  public String createContactHeaderFeatureParamsForDeRegister(
      ServiceImpl removedService) {
    // Only the removed service's configuration goes into the deregistration parameters.
    ServiceImpl[] registeredServices = new ServiceImpl[1];
    registeredServices[0] = removedService;
    return buildContactHeaderFeatureParams(registeredServices);
  }

  /**
   * Both arrays are filled by index from the same service, so ContactHeaderUtil receives app and
   * service configurations paired by position.
   */
  private static String buildContactHeaderFeatureParams(
      ServiceImpl[] registeredServices) {

    AppConfig[] appConfigs =
        new AppConfig[registeredServices.length];
    CoreServiceConfig[] serviceConfigs =
        new CoreServiceConfig[registeredServices.length];

    for (int i = 0; i < registeredServices.length; i++) {
      appConfigs[i] = registeredServices[i].getAppConfig();
      serviceConfigs[i] = registeredServices[i].getServiceConfig();
    }
    return ContactHeaderUtil.getContactHeaderFeatureParams(appConfigs,
        serviceConfigs);
  }

  /**
   * The dialog id prefers the SipDialog's own id and otherwise uses the header-derived one. When a
   * dialog exists, the custom id is computed only for logging.
   */
  public void notifyRequest(SipConnectionNotifier notifier) {
    try {
      SipServerConnection sipServerConnection = null;
      String dialogId = null;
      boolean requestProcessed = false;

      sipServerConnection = notifier.acceptAndOpen();
      SipDialog dialog = sipServerConnection.getDialog();
      Log.debug("ServiceManager.getDialogId() "
                + "dialog="
                + dialog);
      if (dialog != null) {
        dialogId = dialog.getDialogID();
        Log.debug("ServiceManager.getDialogId() "
                  + "DialogId = "
                  + dialogId);
        String customDialogId = getCustomDialogId(sipServerConnection);
        if (customDialogId != null) {
          Log.debug("ServiceManager.getDialogId()"
                    + "CustomDialogId ="
                    + customDialogId);
        }
      } else {
        // Without a dialog the id comes from Call-ID and both tags. An initial request has no To
        // tag under SIP, so its id stays null and it is routed as a new request.
        dialogId = getCustomDialogId(sipServerConnection);
        if (dialogId != null) {
          Log.debug("ServiceManager.getDialogId() "
                    + "CustomDialogId ="
                    + dialogId);
        } else {
          Log.debug("ServiceManager.getDialogId() "
                    + "DialogId not present.");
        }
      }

      String method = sipServerConnection.getMethod();
      String from = sipServerConnection.getHeader("From");
      String callId = sipServerConnection.getHeader("Call-ID");
      Log.debug("ServiceManager.notifyRequest() " +
          method + ", From: " + from + ", dialogId: " + dialogId +
          ", callId: " + callId);

      // Only out-of-dialog requests are checked. One matching the previous request's method and
      // Call-ID is dropped without any response, and the stored method and Call-ID stay as they
      // were.
      if ((dialogId == null) &&
          (lastMethod != null) &&
          (lastCallId != null) &&
          lastCallId.equals(callId) &&
          lastMethod.equals(method)) {
        Log.debug("Got a request with same Method and Call-ID as the last " +
                  "request, this means that it's a re-send, ignoring the " +
                  "request");
        return;
      }

      // Services are offered the request in order until one accepts it, so the first taker wins.
      if (dialogId != null) {
        ServiceImpl[] currentServices = getServices();
        for (int i = 0; i < currentServices.length; i++) {
          Log.debug("ServiceManager.notifyRequest, trying to find " +
                    "Service to handle dialodRequest, dialodId: " + dialogId);
          ServiceImpl service = currentServices[i];
          requestProcessed = service.processDialogRequest(dialogId,
              sipServerConnection, notifier);
          if (requestProcessed) {
            break;
          }
        }
        if (!requestProcessed) {
          Log.warn("ServiceManager.notifyRequest, could not find Service to " +
                   "handle dialogRequest, responding BadRequest");
          // The reply is 480 Temporarily Unavailable, the same as for unroutable initial requests.
          respondTemporarilyUnavailable(sipServerConnection);
        }
      } else {
        ServiceImpl service;
        Log.debug("ServiceManager.notifyRequest, got an initial request, " +
                  "trying to find a Service to handle the request");
        // routeRequest returns null when no service is stored or none scored as a candidate.
        service = routeRequest(sipServerConnection);
        if (service == null) {
          Log.warn("ServiceManager.notifyRequest, routeRequest returned " +
                   "null, no service could handle the request " +
                   "responding BadRequest");
        } else {
          // dialogId is always null on this branch.
          requestProcessed = service.processRequest(dialogId,
              sipServerConnection, notifier);
        }
        if (!requestProcessed) {
          Log.warn("ServiceManager.notifyRequest, could not find Service to " +
                   "handle request, responding BadRequest");
          respondTemporarilyUnavailable(sipServerConnection);
        }
      }
      // Recorded only after handling completed; an early return or exception leaves the previous
      // values in place.
      lastMethod = method;
      lastCallId = callId;
    } catch (Exception e) {
      Log.error("ServiceManager.notifyRequest(), unhandled exception", e);
    }
  }

  /**
   * Joins Call-ID, From tag and To tag without separators, returning null when any of the three is
   * missing. Example: "c1", "f2", "t3" gives "c1f2t3".
   */
  private static String getCustomDialogId(SipServerConnection sipservercon) {
    String dialogId = null;

    String callId = sipservercon.getHeader("Call-ID");
    Log.debug("getCustomDialogId() callId=" + callId);
    String to = sipservercon.getHeader("To");
    Log.debug("getCustomDialogId() to=" + to);
    String from = sipservercon.getHeader("From");
    Log.debug("getCustomDialogId() from=" + from);
    SipHeader toHeader = new SipHeader("To", to);
    String toTag = toHeader.getParameter("tag");
    Log.debug("getCustomDialogId() SipHeader to=" +
              toHeader.getHeaderValue());
    Log.debug("getCustomDialogId() toTag=" + toTag);
    SipHeader fromHeader = new SipHeader("From", from);
    String fromTag = fromHeader.getParameter("tag");
    Log.debug("getCustomDialogId() SipHeader from=" +
              fromHeader.getHeaderValue());
    Log.debug("getCustomDialogId() fromTag=" + fromTag);

    if ((toTag != null) && (fromTag != null) && (callId != null)) {
      dialogId = callId + fromTag + toTag;
    }
    return dialogId;
  }

  /**
   * Failures to build or send the 480 are logged and ignored, since the request cannot be answered
   * another way here.
   */
  private static void respondTemporarilyUnavailable(
      SipServerConnection sipServerConnection) {
    try {
      Log.info("RequestRouter.notifyRequest() Couldn't route Request, responded 480");
      // 480 Temporarily Unavailable
      sipServerConnection.initResponse(StatusCode.SC_480_TEMPORARILY_UNAVAILABLE);
      sipServerConnection.send();
    } catch (SipException e) {
      Log.error("RequestRouter.notifyRequest(): Couldn't respond, ignoring", e);
    } catch (IOException e) {
      Log.error("RequestRouter.notifyRequest(): Couldn't respond, ignoring", e);
    }
  }

  /**
   * Sets the IMS connection state listener.
   *
   * @param connectionStateListener The connection state listener.
   */
  public void setListener(ConnectionStateListener connectionStateListener) {
    listener = connectionStateListener;
  }

  /**
   * Returns true if ims client is connected
   *
   * @return True if ims connection is connected.
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * Set associatedURIs.
   *
   * @param uris An array of URI strings.
   */
  public void setAssociatedURIs(String[] uris) {
    // Entries added during this call are seen by later iterations, so duplicates inside uris are
    // also skipped. Example: ["a","b","a"] on an empty list stores a, b.
    for (int i = 0; i < uris.length; i++) {
      boolean found = false;
      for (int j = 0; j < associatedUris.size(); j++) {
        if (associatedUris.elementAt(j).equals(uris[i])) {
          found = true;
        }
      }
      if (!found) {
        associatedUris.addElement(uris[i]);
      }
    }
  }

  /**
   * Returns the associated URIs.
   *
   * @return The associated URIs.
   */
  public String[] getAssocistedURIs() {
    // Returns a copy in insertion order.
    String[] returnString = new String[associatedUris.size()];
    associatedUris.copyInto(returnString);
    return returnString;
  }

  private ServiceImpl routeRequest(SipServerConnection scc) {
    Log.debug("ServiceManager.routeRequest()");
    ServiceImpl srv = null;
    if (!services.isEmpty()) {
      // A null or empty result means the request has no Accept-Contact header.
      String[] accaptContacts =
          JSR180Fix.getHeaders("Accept-Contact", scc);
      if ((accaptContacts == null) || accaptContacts.length == 0) {
        // Header not present route to first service;
        Log.warn("ServiceManager.routeRequest, request is missing " +
                 "Accept-Contact header routing the request to the first " +
                 "registered service");
        // Without Accept-Contact every request goes to the earliest registered service.
        return (ServiceImpl) services.elementAt(0);
      }
      Vector scoreServices = new Vector();
      Vector scores = new Vector();
      for (int i = 0; i < services.size(); i++) {
        ServiceImpl tmpSrv = (ServiceImpl) services.elementAt(i);
        AppConfig appConf = tmpSrv.getAppConfig();
        CoreServiceConfig srvConf = tmpSrv.getServiceConfig();
        int candidateScore =
            AcceptContactHeaderUtil.getCandidateScore(appConf, srvConf, accaptContacts);
        // A score of -1 marks a service as no candidate at all; the two Vectors stay aligned by
        // index.
        if (candidateScore != -1) {
          scoreServices.addElement(tmpSrv);
          scores.addElement(new Integer(candidateScore));
        }
      }
      if (scoreServices.isEmpty()) {
        // Null makes notifyRequest answer 480.
        return null;
      }

      srv = (ServiceImpl) scoreServices.elementAt(0);
      int maxScore = ((Integer) scores.elementAt(0)).intValue();

      for (int i = 1; i < scoreServices.size(); i++) {
        ServiceImpl tmpSrv = (ServiceImpl) scoreServices.elementAt(i);
        int score = ((Integer) scores.elementAt(i)).intValue();
        // Strict comparison keeps the earlier service on ties. Example: scores 2, 5, 5 pick the
        // service at index 1.
        if (score > maxScore) {
          maxScore = score;
          srv = tmpSrv;
        }
      }
    }
    // Still null here only when services was empty.
    return srv;
  }
}
