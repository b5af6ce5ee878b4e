/*
 * Base for an IMS service bound to one configured core service of an application, which builds
 * outgoing SIP requests and dispatches incoming ones. createConnection opens a client connection
 * and fills in the Contact, From, P-Preferred-Identity, Route and To headers. A REGISTER also gets
 * the configured registration headers and sets the service route that later requests reuse.
 * processDialogRequest hands a request to the DialogRequestHandler registered under its trimmed
 * id, while processRequest turns other requests into new CapabilitiesImpl, PageMessageImpl,
 * ReferenceImpl or SessionImpl objects chosen by SIP method. The connection notifier, service
 * route and latest session are fields shared by both paths, and subclasses supply the handlers,
 * the scheme and close.
 */
package com.ericsson.jme.ims;

import com.ericsson.jme.ims.core.CapabilitiesImpl;
import com.ericsson.jme.ims.core.MessageImpl;
import com.ericsson.jme.ims.core.PageMessageImpl;
import com.ericsson.jme.ims.core.ReferenceImpl;
import com.ericsson.jme.ims.core.SessionImpl;
import com.ericsson.jme.ims.platform.configuration.AppConfig;
import com.ericsson.jme.ims.platform.configuration.CoreServiceConfig;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.util.Hashtable;

import javay.microedition.ims.Service;
import javay.microedition.ims.core.Reference;
import javay.microedition.io.Connector;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipConnectionNotifier;
import javay.microedition.sip.SipException;
import javay.microedition.sip.SipHeader;
import javay.microedition.sip.SipServerConnection;

/**
 * Base class Service for all services.
 */
public abstract class ServiceImpl implements Service {

    private String applicationId;

    private AppConfig appConfig;

    private String serviceId;

    /**
     * Set true by the constructor and cleared only by setServiceClosed; isOpen reports it.
     */
    private boolean open;

    /**
     * Replaced on every processRequest call, so connections created afterwards use the notifier
     * that delivered the latest incoming request.
     */
    private SipConnectionNotifier connectionNotifier;

    //To keep track of the registered dialogs
    private Hashtable dialogHandlers;

    /**
     * Holds the session created for the most recent incoming INVITE; an incoming CANCEL is matched
     * only against this one.
     */
    private SessionImpl session;

    /**
     * Used as the user identity when the constructor receives no userId.
     */
    private String defaultUserId;

    /**
     * Added as the Route header of each request created while it is set; a REGISTER overwrites it
     * with the IMS proxy route.
     */
    private String serviceRoute;

    /**
     * The service id is validated against the AppConfig passed in, and the service then keeps its
     * own AppConfig built from it. A null userId falls back to the platform's public user
     * identity.
     */
    public ServiceImpl(String applicationId, AppConfig appConfig, String serviceId, String userId, SipConnectionNotifier scn) {
        this.applicationId = applicationId;
        this.appConfig = new AppConfig(appConfig);
        if (appConfig.getCoreServiceConfig(serviceId) == null) {
            throw new IllegalArgumentException("Illegal service ID, no such service configured: " + serviceId);
        }
        this.serviceId = serviceId;
        this.connectionNotifier = scn;
        if (userId == null) {
            this.defaultUserId = PlatformIntegrationHandler.getPlatformIntegration().getPublicUserIdentity();
        } else {
            this.defaultUserId = userId;
        }

        Log.debug("ServiceImpl(), ApplicationId = " + applicationId + ", publicUserId = " + defaultUserId);
        dialogHandlers = new Hashtable();
        open = true;
    }

    /**
     * Puts an address in angle brackets, for example "sip:alice@host" becomes "<sip:alice@host>";
     * a null address gives "<null>".
     */
    private static String wrapAddress(String adresse) {
        final String LAQUOT = "<";
        final String RAQUOT = ">";
        return LAQUOT + adresse + RAQUOT;
    }

    /*
     * Creates a new outgoing connection
     */
    public final SipClientConnection createConnection(String from, String to, String method) throws IOException {

        // Returns null instead of throwing when no notifier is known, so callers have to check the
        // result.
        if (connectionNotifier == null) {
            Log.error("ServiceImpl.createConnection(): " + "No connectionNotifier, cannot create connection.");
            return null;
        }

        Log.debug("ServiceImpl.createConnection(): To = " + to + ", Method = " + method);

        // Open connection
        SipClientConnection scc = (SipClientConnection) Connector.open(to);
        Log.debug("ServiceImpl.createConnection(): Connection created.");
        from = wrapAddress(from);
        // Binds the request to the shared notifier, whose local address and port are also used to
        // build the Contact header next.
        scc.initRequest(method, connectionNotifier);

        ((SipConnection) scc).setHeader("Contact", "<sip:" + connectionNotifier.getLocalAddress() + ":" + connectionNotifier.getLocalPort() + ";transport="
                + PlatformIntegrationHandler.getPlatformIntegration().getTransport() + ">");
        // Read back only for logging; the variable is later reused for each configured header in
        // the REGISTER branch.
        String myContact = ((SipConnection) scc).getHeader("Contact");
        Log.debug("Contact header: " + myContact);
        ((SipConnection) scc).setHeader("From", from);
        ((SipConnection) scc).setHeader("P-Preferred-Identity", from);

        // Applied for every method, including REGISTER, before the REGISTER branch sets its own
        // Route.
        if (serviceRoute != null) {
            setHeaderIfAllowed(scc, "Route", serviceRoute);
        }

        // REGISTER
        if (method.equals("REGISTER")) {

            // For REGISTER, the To header equals the wrapped From and Content-Length is zero. The
            // serviceRoute field itself is reset to the IMS proxy URI with the platform transport,
            // so later requests from this service carry that route until setServiceRoute changes
            // it.
            CoreServiceConfig coreServiceConfig = this.getServiceConfig();

            //Get the configured additional headers from CoreServiceConfig
            String[] config = coreServiceConfig.getRegistrationHeaders();
            // Each entry is split at its first colon, so "Supported: path" gives the name
            // "Supported" and the value "path", both trimmed.
            for (int i = 0; i < config.length; i++) {
                myContact = config[i];
                int index = myContact.indexOf(':');
                // An entry with no colon aborts the whole request with IndexOutOfBoundsException.
                if (index == -1) {
                    //This shouldn't even be possible (but still)
                    throw new IndexOutOfBoundsException("Malformed header " + myContact + ", this should not happen.");
                }
                String headerName = myContact.substring(0, index).trim();
                String headerValue = myContact.substring(index + 1).trim();
                setHeaderIfAllowed(scc, headerName, headerValue);
            }

            // Set To header
            ((SipConnection) scc).setHeader("To", from);

            // Content length
            ((SipConnection) scc).setHeader("Content-Length", "0");

            // Use the IMS proxy as service route for the registration
            serviceRoute = new String("<" + PlatformIntegrationHandler.getPlatformIntegration().getImsProxyUri() + ";transport="
                    + PlatformIntegrationHandler.getPlatformIntegration().getTransport() + ">");
            ((SipConnection) scc).setHeader("Route", serviceRoute);

        } else if (method.equals("INVITE") || method.equals("MESSAGE") || method.equals("SUBSCRIBE") || method.equals("OPTIONS") || method.equals("REFER")
                || method.equals("PUBLISH")) {
            // Only these six methods get a To header here; other methods get none from this
            // method, although the target still decides where the connection opens.
            to = wrapAddress(to);
            ((SipConnection) scc).setHeader("To", to);
        }

        return scc;
    }

    //This method takes care of handling if the implementation doesn't allow all headers
    private static void setHeaderIfAllowed(SipConnection c, String headerName, String headerValue) throws SipException {
        // Lets a request go out without a header that the SIP stack refuses.
        Log.debug("ServiceMethod.setHeaderIfAllowed() Setting header: " + headerName + " : " + headerValue);
        try {
            // Only a SipException with error code 6, or an IllegalArgumentException, is swallowed;
            // any other SipException reaches the caller of createConnection.
            c.setHeader(headerName, headerValue);
        } catch (SipException se) {
            //If the header isn't allowed, ignore it
            if (se.getErrorCode() == 6) {
                Log.debug("ServiceMethodImpl.setHeaderIfAllowed() SIP implementation does not allow setting " + "header " + headerName + ", ignoring.", se);
            } else {
                throw se;
            }
        } catch (IllegalArgumentException iae) {
            //If the header is considered illegal, ignore it
            Log.debug("ServiceMethodImpl.setHeaderIfAllowed() SIP implementation considers header " + headerName + " illegal, ignoring.", iae);
        }

    }

    /*
     * Register the dialog handler with an ID, used to look up
     * the handler for incoming dialog requests
     */
    public void registerDialog(String id, DialogRequestHandler drl) {
        Log.debug("ServiceImpl.registerDialog() id =" + id);
        // Ids are trimmed on register, unregister and lookup so that surrounding whitespace cannot
        // split one dialog into two keys. A second registration under the same id replaces the
        // first handler, and a null id or handler throws NullPointerException.
        dialogHandlers.put(id.trim(), drl);
    }

    /*
     * Unregister
     */
    public void unregisterDialog(String id) {
        Log.debug("ServiceImpl.unregisterDialog() Id=" + id);
        dialogHandlers.remove(id.trim());
    }

    /*
     * Processes a dialog request with the given dialogID
     * Returns true if the request is processed false if it is not
     */
    public boolean processDialogRequest(String dialogId, javay.microedition.sip.SipServerConnection ssc, SipConnectionNotifier scn) {

        // Returns false when no handler is registered, leaving the request for the caller to deal
        // with.
        DialogRequestHandler drh = (DialogRequestHandler) dialogHandlers.get(dialogId.trim());
        Log.debug("ServiceImpl.processDialogRequest(): Looking up id = " + dialogId);
        if (drh != null) {
            drh.processDialogRequest(ssc);
            return true;
        } else {
            Log.debug("ServiceImpl.processDialogRequest() Couldn't find DialogRequestListener");
            return false;
        }
    }

    /*
     * Checks what method came in and creates the
     * corresponding session and sends it to the application
     * returns true if the method is handled, false if not
     */
    public boolean processRequest(String id, SipServerConnection ssc, SipConnectionNotifier scn) {

        Log.debug("ServiceImpl.processRequest():");
        // Overwrites the stored notifier with the one that delivered this request.
        connectionNotifier = scn;

        boolean wascaught = false;
        String remoteUserIdentity = null;
        Log.debug("ServiceImpl.processRequest(): NOT a dialog request.");
        String method = ((SipConnection) ssc).getMethod();
        Log.debug("ServiceImpl.processRequest(): Method = " + method);

        // Use P-Asserted-Identity header as the caller's corresponding uri
        String from = ((SipConnection) ssc).getHeader("P-Asserted-Identity");
        // Falls back to the From header only when P-Asserted-Identity is absent.
        if (from == null) {
            SipHeader fromH = new SipHeader("From", ((SipConnection) ssc).getHeader("From"));
            from = fromH.getValue();
        }

        // Keeps the text between the first "<" and the first ">" when it is non-empty, so "Bob
        // <sip:bob@host>" becomes "sip:bob@host", while "<>" or a bare URI is left unchanged.
        int idx1 = from.indexOf("<");
        int idx2 = from.indexOf(">");
        if (idx1 != -1 && idx2 != -1 && idx1 + 1 < idx2) {
            from = from.substring(idx1 + 1, idx2);
        }

        remoteUserIdentity = from;

        // OPTIONS and MESSAGE are tested by separate ifs outside the chain below, so for them the
        // final else also runs and logs the method as unhandled, while wascaught is already true.
        if (method.equals("OPTIONS")) {
            Log.debug("ServiceImpl.OPTIONS");
            CapabilitiesImpl capa = new CapabilitiesImpl(this, null, remoteUserIdentity, false);
            capa.processRequest(ssc);
            wascaught = true;
        }

        if (method.equals("MESSAGE")) {
            Log.debug("ServiceImpl.MESSAGE");
            PageMessageImpl pageMsg = new PageMessageImpl(this, null, remoteUserIdentity, false);
            pageMsg.processRequest(ssc);
            wascaught = true;
        }

        if (method.equals("REFER")) {
            Log.debug("ServiceImpl.processRequest(): REFER id = " + id);
            String referToS = ((SipConnection) ssc).getHeader("Refer-To");
            SipHeader referTo = new SipHeader("Refer-To", referToS);
            Log.debug("ServiceImpl.processRequest(): Refer-To=" + referTo.getHeaderValue());
            // The method parameter of Refer-To is passed on to the ReferenceImpl.
            String method_ = referTo.getParameter("method");
            // the value of an address header prints in angle brackets; the user id is inside them
            String referToUserId = referTo.getValue();
            if (referToUserId.startsWith("<")) {
                referToUserId = referToUserId.substring(1, referToUserId.indexOf('>'));
            }
            ReferenceImpl refer = new ReferenceImpl(this, null, remoteUserIdentity, referToUserId, false, method_);
            // The new reference is put into STATE_PROCEEDING before it processes the incoming request.
            refer.setState(Reference.STATE_PROCEEDING);
            refer.processRequest(ssc);
            wascaught = true;
        } else if (method.equals("INVITE")) {
            // Create the service method
            Log.debug("ServiceImpl.processRequest(): Creating session..");
            // Replaces any earlier session, so a later CANCEL can match only this INVITE.
            session = new SessionImpl(this, null, remoteUserIdentity, false);
            Log.debug("ServiceImpl.processRequest(): ..session created.");

            session.processRequest(ssc);
            Log.debug("ServiceImpl.processRequest(): request processed.");
            wascaught = true;
        } else if (method.equals("CANCEL")) {
            Log.debug("Got CANCEL, forwarding to session");
            // CANCEL goes to the most recent session if it cancels that session's INVITE (same
            // Call-ID); with no prior INVITE, or for another INVITE, it is not handled.
            MessageImpl invite = session == null ? null : (MessageImpl) session.getPreviousRequest(6);
            if (invite != null && invite.getConnection().getHeader("Call-ID").equals(((SipConnection) ssc).getHeader("Call-ID"))) {
                session.processRequest(ssc);
                Log.debug("ServiceImpl.processRequest(): request processed.");
                wascaught = true;
            }
        } else {
            Log.debug("ServiceImpl.processRequest():" + "This method is not handled");
        }

        // False tells the caller that no handler took the request.
        return wascaught;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public SipConnectionNotifier getConnectionNotifier() {
        return this.connectionNotifier;
    }

    public String getDefaultUserId() {
        return this.defaultUserId;
    }

    /**
     * Overrides the route that a REGISTER sets; null stops Route headers from being added.
     */
    public void setServiceRoute(String serviceRoute) {
        this.serviceRoute = serviceRoute;
    }


    public abstract void handleReferRequest(ReferenceImpl ref);


    public abstract void handleSessionInvitation(SessionImpl session);


    public abstract void handlePageMessage(PageMessageImpl msg);

    /**
     * Throws NullPointerException when no notifier was given and no request has arrived yet.
     */
    public String getLocalHostAddr() throws IOException {
        return this.connectionNotifier.getLocalAddress();
    }

    public String getAppId() {
        Log.debug("ServiceImpl.getAppId, returning : " + applicationId);
        return this.applicationId;
    }

    public abstract String getScheme();

    public AppConfig getAppConfig() {
        return this.appConfig;
    }

    /**
     * Looked up on every call in this service's own AppConfig by serviceId.
     */
    public CoreServiceConfig getServiceConfig() {
        return this.appConfig.getCoreServiceConfig(this.serviceId);
    }

    public abstract void close() throws IOException;

    public boolean isOpen() {
        return open;
    }

    /**
     * Only clears the flag; closing connections is left to close in the subclass.
     */
    public void setServiceClosed() {
        this.open = false;
    }
}
