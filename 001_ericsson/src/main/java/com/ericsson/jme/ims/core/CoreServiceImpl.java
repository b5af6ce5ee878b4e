package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.platform.ServiceManager;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.IOException;

import javay.microedition.ims.ServiceClosedException;
import javay.microedition.ims.core.Capabilities;
import javay.microedition.ims.core.CoreService;
import javay.microedition.ims.core.CoreServiceListener;
import javay.microedition.ims.core.PageMessage;
import javay.microedition.ims.core.Publication;
import javay.microedition.ims.core.Reference;
import javay.microedition.ims.core.Session;
import javay.microedition.ims.core.Subscription;
import javay.microedition.sip.SipConnectionNotifier;

/**
 * CoreServiceImpl class represents an instantiation of application of type same as the service i.e. CoreServiceImpl
 *
 *
 */
public class CoreServiceImpl
      extends ServiceImpl
      implements CoreService {
   private CoreServiceListener coreServiceListener;

   /**
    * Creates a new instance of CoreServiceImpl
    * @param applicationId is the identifier of the application instance
    * @param appConfig is the configuration object associated with application
    * @param serviceId is the service type id
    * @param defaultUserId is the default/preferred user id associated with service instance
    * @param listener is the connection nofitier from transport layer
    *
    */
   public CoreServiceImpl(String applicationId, AppConfig appConfig, String serviceId, String defaultUserId,
         SipConnectionNotifier listener) {
      super(applicationId, appConfig, serviceId, defaultUserId, listener);
      Log.debug("CoreServiceImpl() Created.");
   }

   /**
    * This method is used to create Capabilities using the application created Service object.
    * This method is used just to initialize the Capabilities object. The query
    * capabilities operation has to be explicitly invoked using the method
    * queryCapabilities() which takes as parameter the choice as to whether or
    * not to include any feature capability-related information in the initial
    * query. When the request has been responded to, a
    * {@link javay.microedition.ims.core.CapabilitiesListener#capabilityQueryDelivered
    * capabilityQueryDelivered} or a
    * {@link javay.microedition.ims.core.CapabilitiesListener#capabilityQueryDeliveryFailed
    * capabilityQueryDeliveryFailed} callback is invoked. The supported services
    * and features of the remote end can then be checked using the method
    * {@link javay.microedition.ims.core.Capabilities#hasCapabilities
    * hasCapabilities}.
    * @param fromUserId is the user identity of local end from where the
    * capabilities request is send.
    * @param toUserId is the the user identity of the remote end to which the
    * capabilities request is send.
    * @throws IllegalArgumentException thrown if the toUserId is null.
    * @throws ServiceClosedException thrown if close() is called.
    * @return A Capabilities object with handles to the capability querying
    * methods.
    */
   public Capabilities createCapabilities(String fromUserId, String toUserId)
   throws ServiceClosedException {
      // Every factory checks the open state first, so a closed service reports
      // ServiceClosedException even when the arguments are also bad.
      if (!isOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }
      // A null fromUserId is allowed and means the default identity. The target identity must be
      // non-null and valid.
      if (fromUserId != null && !ValidatorUtil.isValidUserId(fromUserId)) {
         throw new IllegalArgumentException("Invalid fromUserId: " +
            fromUserId);
      }
      if (toUserId == null || !ValidatorUtil.isValidUserId(toUserId)) {
         throw new IllegalArgumentException("Invalid toUserId: " + toUserId);
      }

      return new CapabilitiesImpl(this, fromUserId, toUserId, true);
   }

   /**
    * Factory method to create a {@link PageMessage}
    * @param fromUserId is the user identity form where Page message will be send out as per states
    * @param toUserId is the identity where the Page message will go
    * @return PageMessageImpl
    * @throws IllegalArgumentException
    * @throws ServiceClosedException
    */
   public PageMessage createPageMessage(String fromUserId, String toUserId)
   throws ServiceClosedException {
      if (!isOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }
      if (fromUserId != null && !ValidatorUtil.isValidUserId(fromUserId)) {
         throw new IllegalArgumentException("Invalid fromUserId: " +
            fromUserId);
      }
      if (toUserId == null || !ValidatorUtil.isValidUserId(toUserId)) {
         throw new IllegalArgumentException("Invalid toUserId: " + toUserId);
      }

      return new PageMessageImpl(this, fromUserId, toUserId, true);   }

   /**
    * Factory method to create a {@link Publication}
    * @param fromUserId is the user identity of the presence source
    * @param watcherUserId is the watcher user identity
    * @param event is the SIP event for which the publication is done
    * @return PublicationImpl
    * @throws IllegalArgumentException
    * @throws ServiceClosedException
    */
   public Publication createPublication(String fromUserId, String watcherUserId, String event)
   throws ServiceClosedException {
      if (!isOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }
      if (fromUserId != null && !ValidatorUtil.isValidUserId(fromUserId)) {
         throw new IllegalArgumentException("Invalid fromUserId: " +
            fromUserId);
      }
      // The watcher may be null here, unlike the target in most other factories.
      if (watcherUserId != null && !ValidatorUtil.isValidUserId(watcherUserId)) {
         throw new IllegalArgumentException("Invalid toUserId: " + watcherUserId);
      }
      if (event == null) {
         throw new IllegalArgumentException("Invalid event: null");
      }
      // check if event is supported
      if (!getAppConfig().isEventPackageSupported(event)) {
         // Only event packages listed in this application's own configuration are accepted.
         throw new IllegalArgumentException("Invalid event: " + event);
      }

      return new PublicationImpl(this, fromUserId, watcherUserId, event);   }

   /**
    *
    * Method creates a new reference (REFER) to be sent.
    *
    *
    *
    * @param fromUserId the "From" header field added to the send request.
    * <code>A default identity will be added if this parameter is set to null
    * </code>
    * @param toUserId the "To" header field added to the send request.
    * @param referredByUserId the <code>Refer-To</code> header field to be added
    * to the send request.
    * @param method references (REFER) or notifications (NOTIFY)
    * @return an instance of Reference implementation
    * @throws IllegalArgumentException if the method is invalid , or parameters are in wrong format
    * @throws ServiceClosedException if the service is closed.
    */
   public Reference createReference(String fromUserId, String toUserId, String referredByUserId, String method)
   throws ServiceClosedException {
      if (!isOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }
      if (fromUserId != null && !ValidatorUtil.isValidUserId(fromUserId)) {
         throw new IllegalArgumentException("Invalid fromUserId: " +
            fromUserId);
      }
      if (toUserId == null || !ValidatorUtil.isValidUserId(toUserId)) {
         throw new IllegalArgumentException("Invalid toUserId: " + toUserId);
      }
      // The referred-by identity is required and must be valid, like the target identity.
      if (referredByUserId == null ||
          !ValidatorUtil.isValidUserId(referredByUserId)) {
         throw new IllegalArgumentException("Invalid referToUserId: " +
            referredByUserId);
      }
      if (method == null || !ValidatorUtil.isValidReferenceMethod(method)) {
         throw new IllegalArgumentException("Invalid referencemethod: " + method);
      }
      return new ReferenceImpl(this, fromUserId, toUserId, referredByUserId,
            true, method);
   }

   /**
    *
    * @param fromUserId
    * @param toUserId
    * @throws ServiceClosedException
    * @throws IllegalArgumentException
    * @return object that represents an Session
    */
   public Session createSession(String fromUserId, String toUserId)
   throws ServiceClosedException {
      if (!isOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }

      if (fromUserId != null && !ValidatorUtil.isValidUserId(fromUserId)) {
         throw new IllegalArgumentException("Invalid fromUserId: " +
            fromUserId);
      }
      if (toUserId == null || !ValidatorUtil.isValidUserId(toUserId)) {
         throw new IllegalArgumentException("Invalid toUserId: " + toUserId);
      }
      return new SessionImpl(this, fromUserId, toUserId, true);
   }

   /**
    * This method is used to provide Subscription object to the application class when createSubscription
    * of service object is invoked. It has to be noted that a subscriber could create a subscription with the target URI
    * same as the Subscriber URI, indicating that it wants to subscribe to its own event state.
    * The event state of a user can only be subscribed to using an event package
    * locally supported by the client (as defined in the
    * {@link javay.microedition.ims.Configuration Configuration} object).
    * @param fromUserId is the user identity of the local end.
    * @param targetUserId is the user identity to which the subscription has
    * to be done.
    * @param event is the event package to subscribe to.
    * @return Returns a Subscription object with handles to the event
    * subscription querying method.
    * @throws IllegalArgumentException Throws this if the app config for this
    * application does not have this event package registered.
    * @throws ServiceClosedException Thrown if close() is invoked on this
    * ServiceMethod instance.
    */
   public Subscription createSubscription(String fromUserId, String targetUserId, String event)
   throws ServiceClosedException {
      if (!isOpen()) {
         throw new ServiceClosedException("Service must be Open");
      }
      if (fromUserId != null && !ValidatorUtil.isValidUserId(fromUserId)) {
         throw new IllegalArgumentException("Invalid fromUserId: " + fromUserId);
      }
      // A null target is allowed, and a subscriber may also target its own identity.
      if (targetUserId != null && !ValidatorUtil.isValidUserId(targetUserId)) {
         throw new IllegalArgumentException("Invalid toUserId: " + targetUserId);
      }
      // A null event is not rejected here. Whether it passes depends on isEventPackageSupported.
      if (!getAppConfig().isEventPackageSupported(event)) {
         throw new IllegalArgumentException("Invalid event: " + event);
      }
      return new SubscriptionImpl(this, event, fromUserId, targetUserId);
   }

   /**
    * Listener callbacks are skipped when no listener is set, and their exceptions are only logged.
    */
   public void handleReferRequest(ReferenceImpl refer) {
      if (coreServiceListener != null) {
         try {
            coreServiceListener.referenceReceived(this, refer);
         }
         catch (Exception e) {
            Log.error("Application callback implementation throws exception", e);
         }
      }
   }

   public void handleSessionInvitation(SessionImpl session) {
      if (coreServiceListener != null) {
         try {
            coreServiceListener.sessionInvitationReceived(this, session);
         }
         catch (Exception e) {
            Log.error("Application callback implementation throws exception", e);
         }
      }
   }

   /**
    * This method is helper method to provide pageMessage to CoreServiceListener
    * @param message is a reference to PageMessageImpl object
    *
    */
   public void handlePageMessage(PageMessageImpl message) {
      if (coreServiceListener != null) {
         try {
            coreServiceListener.pageMessageReceived(this, message);
         }
         catch (Exception e) {
            Log.error("Application callback implementation throws exception", e);
         }
      }

   }

   public String getScheme() {
      return "imscore";
   }

   /**
    * Closing is idempotent, because only an open service is closed. The service is marked closed
    * and unregistered before serviceClosed runs, so factory calls made from the callback get
    * ServiceClosedException.
    */
   public void close() throws IOException {
      if (isOpen()) {
         setServiceClosed();
         ServiceManager.getInstance().destroyService(this);
         if (coreServiceListener != null) {
            try {
               Log.debug("Calling listener.ServiceClosed()");
               coreServiceListener.serviceClosed(this);
            }
            catch (Exception e) {
               Log.error("Application callback implementation throws exception", e);
            }
         }
      }
   }

   public void setListener(CoreServiceListener listener) {
      Log.debug("CoreServiceImpl.setListener");
      coreServiceListener = listener;
   }

   /**
    * Convenience Method
    * @return default user Id
    */
   public String getLocalUserId() {
      // The local user id is always the service's default user id.
      return getDefaultUserId();
   }
}
