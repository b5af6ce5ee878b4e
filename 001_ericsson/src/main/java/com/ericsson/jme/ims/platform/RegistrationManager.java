/*
 * Keeps one registration per service at the registrar. register sends a REGISTER with the
 * configured expiration. If it gets a 2xx, register schedules a refresh task on the shared timer
 * and stores it per service. deregister cancels that task first and then sends a REGISTER with
 * Expires 0. Each REGISTER goes through send, which is synchronized. After a successful
 * registration, send stores the P-Associated-URI values with ServiceManager and the Service-Route
 * on the service.
 */
package com.ericsson.jme.ims.platform;

import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.platform.integration.PlatformIntegration;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javay.microedition.sip.SipClientConnection;

/**
 * Registers each service's contact, with the features of the registered services, at the
 * registrar named by the platform integration, answers its Digest challenge through the SIP
 * stack, refreshes the registration at half its lifetime and removes it again.
 */
public final class RegistrationManager {
  /** How long a REGISTER waits for its final response (SIP timer F). */
  private static final long RESPONSE_TIMEOUT = 32000;

  /**
   * This is created on first use under the class lock, so all callers share one table of refresh
   * tasks.
   */
  private static RegistrationManager instance;

  /** The refresh task of each registered service. */
  private final Hashtable refreshTasks = new Hashtable();
  /**
   * One timer thread runs the refreshes of every service.
   */
  private final Timer timer = new Timer();

  private RegistrationManager() {
  }

  public static synchronized RegistrationManager getInstance() {
    if (instance == null) {
      instance = new RegistrationManager();
    }
    return instance;
  }

  public boolean register(final ServiceImpl service) {
    int expires = PlatformIntegrationHandler.getPlatformIntegration().getRegistrationExpiration().intValue();
    if (!send(service, expires,
        ServiceManager.getInstance().createContactHeaderFeatureParamsForRegister(service))) {
      return false;
    }
    TimerTask refresh = new TimerTask() {
      public void run() {
        int expires = PlatformIntegrationHandler.getPlatformIntegration().getRegistrationExpiration().intValue();
        send(service, expires, ServiceManager.getInstance().createContactHeaderFeatureParamsForRegister(null));
      }
    };
    // A task left from an earlier register is cancelled first, so each service has at most one
    // refresh running.
    cancelRefresh(service);
    refreshTasks.put(service, refresh);
    // The expiration is in seconds, so expires times 500 ms is half of it. For example, 600 s
    // gives a first refresh after 300,000 ms and then every 300,000 ms. Each run reads the
    // expiration again, but the period stays the one computed here.
    timer.schedule(refresh, expires * 500L, expires * 500L);
    return true;
  }

  public boolean deregister(ServiceImpl service) {
    // The refresh is cancelled before the Expires 0 REGISTER, so a pending refresh cannot register
    // the service again afterwards.
    cancelRefresh(service);
    return send(service, 0, ServiceManager.getInstance().createContactHeaderFeatureParamsForDeRegister(service));
  }

  private void cancelRefresh(ServiceImpl service) {
    TimerTask refresh = (TimerTask) refreshTasks.remove(service);
    if (refresh != null) {
      refresh.cancel();
    }
  }

  /** Sends one REGISTER and tells whether a 2xx answered it. */
  private synchronized boolean send(ServiceImpl service, int expires, String featureParams) {
    PlatformIntegration pi = PlatformIntegrationHandler.getPlatformIntegration();
    SipClientConnection scc = null;
    try {
      scc = service.createConnection(pi.getPublicUserIdentity(), pi.getRegisterRequestUri(), "REGISTER");
      if (scc == null) {
        return false;
      }
      // The feature parameters are appended to the Contact header that the connection already
      // holds.
      scc.setHeader("Contact", scc.getHeader("Contact") + featureParams);
      scc.setHeader("Expires", Integer.toString(expires));
      scc.setCredentials(pi.getPrivateUserIdentity(), pi.getPassword(), pi.getRealm());
      scc.send();
      if (!scc.receive(RESPONSE_TIMEOUT)) {
        Log.warn("RegistrationManager: no response to REGISTER");
        return false;
      }
      int status = scc.getStatusCode();
      Log.info("RegistrationManager: REGISTER (Expires " + expires + ") answered " + status);
      if (status < 200 || status >= 300) {
        return false;
      }
      // The headers are read only when registering or refreshing, and never when removing a
      // registration.
      if (expires > 0) {
        String[] uris = scc.getHeaders("P-Associated-URI");
        if (uris != null) {
          for (int i = 0; i < uris.length; i++) {
            uris[i] = stripBrackets(uris[i]);
          }
          ServiceManager.getInstance().setAssociatedURIs(uris);
        }
        String[] routes = scc.getHeaders("Service-Route");
        if (routes != null && routes.length > 0) {
          // Several Service-Route headers are joined with commas in the order they were received.
          StringBuffer route = new StringBuffer(routes[0]);
          for (int i = 1; i < routes.length; i++) {
            route.append(',').append(routes[i]);
          }
          service.setServiceRoute(route.toString());
        }
      }
      return true;
    } catch (IOException e) {
      Log.error("RegistrationManager: REGISTER failed", e);
      return false;
    } finally {
      // The connection is closed on every path, including the early returns and failures.
      if (scc != null) {
        try {
          scc.close();
        } catch (IOException e) {
          Log.error("RegistrationManager: closing the REGISTER connection failed", e);
        }
      }
    }
  }

  /**
   * A value in angle brackets such as `<uri>;p=1` gives uri. A value without a proper pair of
   * brackets is returned trimmed.
   */
  private static String stripBrackets(String uri) {
    int start = uri.indexOf('<');
    int end = uri.indexOf('>');
    return (start != -1 && end > start) ? uri.substring(start + 1, end) : uri.trim();
  }
}
