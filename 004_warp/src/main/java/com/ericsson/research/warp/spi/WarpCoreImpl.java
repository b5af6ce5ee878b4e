/*
 * Maintains one client connection to a gateway and routes messages between it and locally
 * registered applications. Registering the first client starts registration: transports are built
 * from the gateway properties, a REGISTER carries an RSA public key made at construction, the
 * gateway's Digest challenge is answered, and a 200 reply moves the state to CONNECTED. Outbound
 * messages wait in a buffer until CONNECTED, and inbound messages are routed to an application by
 * the first path segment after the warp id. A transport close outside a deliberate disconnect
 * starts a delayed re-registration that may rotate to the next transport, and a timer thread
 * renegotiates before the session expires. The transports map is also the lock that orders
 * registration, sending, teardown and reconnection.
 */
package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.AbstractWarpClient;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger.Level;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageContext;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpConfiguration;
import com.ericsson.research.warp.api.WarpConnectionListener;
import com.ericsson.research.warp.api.WarpConnectionState;
import com.ericsson.research.warp.api.WarpCore;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.spi.auth.digest.DigestProvider;
import com.ericsson.research.warp.spi.resources.ResourceDispatcher;
import com.ericsson.research.warp.spi.transport.WarpTransport;
import com.ericsson.research.warp.spi.transport.http.HTTPTransport;
import com.ericsson.research.warp.spi.transport.ws.WSTransport;
import com.ericsson.research.warp.util.RSAUtil;
import com.ericsson.research.warp.util.WarpLogger;
import com.ericsson.research.warp.util.WarpTask;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

/**
 * Serves as the public core and as the callback target handed to every transport; as a
 * WarpApplication it has its own descriptor, whose base URI is the gateway-assigned warp id.
 */
public class WarpCoreImpl extends WarpApplication implements WarpCore, WarpCoreInternal
{
    private static final String                          COMPONENT               = "Core";
    
    /**
     * Set from the To header of the gateway's auth challenge and cleared after a completed
     * disconnect; inbound addresses must fall under it.
     */
    private WarpURI                                      warpId;
    
    /**
     * Keyed by client name, which is also the first path segment of inbound addresses; access is
     * synchronized on the map itself.
     */
    private HashMap<String, AbstractWarpClient>          apps                    = new HashMap<String, AbstractWarpClient>();
    
    /**
     * Keyed by configuration name ("http", "ws", "wss"); the map doubles as the lock for
     * registration, sending and reconnection steps.
     */
    private HashMap<String, WarpTransport>               transports              = new HashMap<String, WarpTransport>();
    /**
     * The first name selects the transport for every register, send and authorize call; repeated
     * failures rotate this list to try another transport.
     */
    private LinkedList<String>                           transportNames          = new LinkedList<String>();
    
    private Set<WarpConnectionListener>                  listeners               = new HashSet<WarpConnectionListener>();
    
    /**
     * Decides how notifyMessage treats an incoming message and whether internalSend drains the
     * buffer.
     */
    private WarpConnectionState                          state                   = WarpConnectionState.DISCONNECTED;
                                                                                                                    
    /**
     * Counts close events since the last successful authentication; it sets the reconnect delay
     * and is reset to 0 on a 200.
     */
    private int                                          connectionAttempt       = 0;
    /**
     * Caps the reconnect delay at 300000 ms, which is five minutes.
     */
    private final int                                    MAX_RECONNECT_INTERVAL  = 1000 * 60 * 5;
    
    /**
     * Keeps only the latest scheduled renegotiation so it can be cancelled when a newer one
     * replaces it.
     */
    private RenegotiationTask                            renegotiationTask;
    
    /**
     * Key pair made once per instance; the public part goes out with a fresh REGISTER and the
     * private exponent serves decrypt.
     */
    private KeyStorage                                   keyStorage              = null;
    
    private WarpConfiguration                            configuration;
    
    /**
     * Each entry is {message, appName}; entries stay queued until the state is CONNECTED.
     */
    private List<Object[]>                               buffer                  = new ArrayList<Object[]>();
    
    /**
     * Stops a nested drain when a thread already inside internalSend calls it again; it is reset
     * in a finally block.
     */
    private boolean                                      sending                 = false;
    
    
    public WarpCoreImpl(WarpConfiguration configuration)
    {
        super();
        // getBaseURI is overridden to return the current warpId, so the base URI follows each
        // registration; it is null before the first challenge.
        this.descriptor = new ServiceDescriptor(this.getClass().getName(), "Warp", COMPONENT, null, null, (String[][]) null)
        {
            private static final long serialVersionUID = 1L;
            
            
            @Override
            public WarpURI getBaseURI()
            {
                return WarpCoreImpl.this.warpId;
            }
        };
        this.logger = new StandardOutLogger(this.descriptor);
        
        this.configuration = configuration;
        
        // Generating the key here means construction blocks while the 2048-bit prime search runs.
        this.keyStorage = this.generateKey();
    }
    
    /**
     * Syncs one named transport with the configuration: if a URI is present, the name is listed
     * and a transport is either updated or created; if it is absent, only the name is dropped from
     * the ordered list and the map entry stays.
     */
    private void updateTransport(Properties config, String transportName, Class<?> transportClass)
    {
        String uri = config.getProperty(transportName);
        if (uri != null)
        {
            // Keeps names unique so the rotation in notifyTransportClose does not meet the same
            // transport twice.
            if (!this.transportNames.contains(transportName))
            {
                this.transportNames.add(transportName);
            }
                    
            // An existing transport is reused with its new URI rather than rebuilt.
            if (this.transports.containsKey(transportName))
            {
                this.transports.get(transportName).setUri(uri);
                WarpLogger.log(COMPONENT, Level.DEBUG, "Updated transport [", transportName, "] with URI = ", uri);
            } else
            {
                try
                {
                    // The transport class needs a public constructor taking (String uri,
                    // WarpCoreInternal core); passing this lets the transport call back into
                    // notifyMessage and notifyTransportClose.
                    this.transports.put(transportName, (WarpTransport) transportClass.getConstructor(new Class[] { String.class, WarpCoreInternal.class }).newInstance(new Object[] { uri, this }));
                    WarpLogger.log(COMPONENT, Level.DEBUG, "Configured transport [", transportName, "] with URI = ", uri);
                }
                catch (Exception e)
                {
                    // The name is removed again so getFirst does not return a name with no map
                    // entry.
                    this.transportNames.remove(transportName);
                    WarpLogger.log(COMPONENT, Level.WARN, "Cannot instantiate transport with class ", transportClass.getSimpleName());
                    WarpLogger.log(COMPONENT, Level.DEBUG, e);
                }
            }
        } else
        {
            if (this.transportNames.contains(transportName))
            {
                this.transportNames.remove(transportName);
                WarpLogger.log(COMPONENT, Level.DEBUG, "Unconfigured transport [", transportName, "]");
            }
        }
    }
    
    /**
     * Rereads the gateway properties on every register; the call order sets the initial list
     * order, e.g. with only ws and wss configured the list is [ws, wss] and ws is used first.
     */
    private void updateConfiguration() throws WarpException
    {
        Properties config = this.configuration.getGatewayConfig();
        
        //@formatter:off
        this.updateTransport(config, "http", HTTPTransport.class);
        this.updateTransport(config, "ws"  , WSTransport.class);
        this.updateTransport(config, "wss" , WSTransport.class);
        //@formatter:on
        
    }
    
    /**
     * @param client
     */
    @Override
    public void registerClient(String clientName, AbstractWarpClient client) throws WarpException
    {
        // The duplicate check runs before the apps lock is taken; getClient takes that lock
        // itself.
        if (clientName == null || getClient(clientName) != null)
        {
            throw new WarpException("The name of the client (" + clientName + ") may not be null or previously registered");
        }
        synchronized (this.apps)
        {
            this.apps.put(clientName, client);
            // Only the first client starts registration from DISCONNECTED; later clients share the
            // existing connection.
            if (this.state == WarpConnectionState.DISCONNECTED && this.apps.size() == 1)
            {
                this.register();
            }
        }
    }
    
    @Override
    public void unregisterClient(String name)
    {
        synchronized (this.apps)
        {
            // Removing the last client tears down the connection; an unknown name changes nothing.
            if (this.apps.remove(name) != null && this.apps.isEmpty())
            {
                this.unregister();
            }
        }
    }
    
    @Override
    public AbstractWarpClient getClient(String clientName)
    {
        synchronized (this.apps)
        {
            return this.apps.get(clientName);
        }
    }
    
    @Override
    public void addConnectionListener(WarpConnectionListener listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.add(listener);
        }
    }
    
    @Override
    public void register()
    {
        // Holding the transports lock keeps the configuration refresh and the REGISTER from
        // interleaving with sends or a reconnect thread.
        synchronized (this.transports)
        {
            try
            {
                this.updateConfiguration();
                // With no transports it logs and returns, leaving the state as it was.
                if (this.transports.isEmpty()) {
                    WarpLogger.log(COMPONENT, Level.ERROR, "There are no transports available");
                    return;
                }
            }
            catch (WarpException e1)
            {
                WarpLogger.log(COMPONENT, Level.WARN, e1);
                // A configuration failure is handled like a closed transport, so the reconnect
                // schedule starts.
                this.notifyTransportClose(null);
                return;
            }
            
            Message message = null;
            
            // A fresh registration uses the configured GUID and sends the public key as the hex
            // modulus, a newline, then the hex exponent; since 65537 is 0x10001, the payload ends
            // in "\n10001".
            if (this.state == WarpConnectionState.DISCONNECTED || this.warpId == null)
            {
                message = new Message("REGISTER", WarpURI.create(this.configuration.getGUID()));
                
                message.setData((this.keyStorage.getN() + "\n" + this.keyStorage.getE()).getBytes());
                
                this.changeState(WarpConnectionState.REGISTERING);
            }
            else if (this.state == WarpConnectionState.RECONNECTING)
            {
                // We already have a warpId
                message = new Message("REGISTER", this.warpId);
                // A reconnect that already holds a warp id sends a single byte instead of the key.
                message.setData(new byte[] { 0x01 });
            }
            else
                WarpLogger.log(COMPONENT, Level.WARN, "Cannot register in the " + this.state.name() + " state");
            
            if (message != null)
            {
                this.transports.get(this.transportNames.getFirst()).register(message);
            }
        }
            
    }
    
    @Override
    public void send(Message message, String appName)
    {
        synchronized (this.buffer)
        {
            // A message is queued even while not connected and is sent later by the drain after
            // authentication succeeds.
            this.buffer.add(new Object[]{message, appName});
        }
        this.internalSend();
    }

    private void internalSend()
    {
        // Locks are reentrant, so a drain that calls back into send on the same thread would
        // otherwise start a second, nested drain.
        if (this.sending)
            return;
        
        // Locks are taken in the order transports, then buffer; send holds only the buffer lock
        // briefly, so the two paths do not deadlock.
        synchronized (this.transports)
        {
            synchronized(this.buffer)
            {
                try
                {
                    this.sending = true;
                    
                    // The drain stops as soon as the state leaves CONNECTED, and the rest stays
                    // queued in order.
                    while(this.state == WarpConnectionState.CONNECTED && !this.buffer.isEmpty())
                    {
                        Object[] entry = this.buffer.get(0);
                        
                        // Rewriting From on a clone leaves the caller's message unchanged.
                        Message message = Message.deepClone((Message)entry[0]);
                        
                        String appName = (String)entry[1];
                        
                        {
                            String fromString = message.getHeader(HeaderName.From);
                            
                            // If From parses as a URI, it must lie under <warpId>/<appName>, or
                            // the message is dropped. If parsing throws anything, From is taken as
                            // a relative name, e.g. app "chat" with From "room1" becomes
                            // <warpId>/chat/room1.
                            try
                            {
                                WarpURI from = WarpURI.create(fromString);
                                
                                if (!from.isSubResourceOf(this.descriptor.getBaseURI().appendResource(appName)))
                                {
                                    WarpLogger.log(COMPONENT, Level.WARN, "Illegal " + HeaderName.From + " header [", fromString, "] set by the application [" + appName + "]. The message will not be sent.");
                                    
                                    this.buffer.remove(0);
                                    continue;
                                }
                                
                                message.setFrom(from);
                            }
                            catch (Throwable e)
                            {
                                message.setFrom(this.descriptor.getBaseURI().appendResource(appName).appendResource(fromString));
                            }
                        }
                        
                        // The entry is removed only after the transport accepts it; an IOException
                        // ends the loop with the entry still at the head, to be tried on the next
                        // drain.
                        this.transports.get(this.transportNames.getFirst()).send(message);
                        
                        this.buffer.remove(0);
                    }
                }
                catch (IOException e)
                {
                    WarpLogger.log(COMPONENT, Level.WARN, "Cannot send message");
                    WarpLogger.log(COMPONENT, Level.DEBUG, e);
                }
                finally
                {
                    // Clearing the flag in finally keeps an exception from blocking every later
                    // drain.
                    this.sending = false;
                }
            }
        }
    }
    
    @Override
    public void notifyMessage(Message message)
    {
        //@formatter:off
        switch (this.state.value())
        {
            // Before registration or during teardown, incoming messages are only logged.
            case WarpConnectionState._DISCONNECTED:
            case WarpConnectionState._DISCONNECTING:
                WarpLogger.log(COMPONENT, Level.WARN, "Message discarded in the " + this.state.name() + " state\n", message);
                break;
            case WarpConnectionState._REGISTERING:
                // REGISTERING expects the 401 challenge; any other status is logged and the state
                // stays REGISTERING.
                if (message.getStatusCode() != 401)
                {
                    WarpLogger.log(COMPONENT, Level.ERROR, "Could not register (status code = ", message.getStatusCode() + ")");
                    break;
                }
                
                this.sendAuthResponse(message);
                
                break;
            // The reply to the auth POST decides between CONNECTED and DISCONNECTED.
            case WarpConnectionState._AUTH_SENT:
                this.processResponse(message);
                break;
            case WarpConnectionState._RENEGOTIATING:
                
                // During renegotiation only messages from the configured GUID count, and only with
                // status 200 or 401; everything else is dropped here.
                WarpURI to = WarpURI.create(this.configuration.getGUID());
                if (to.equals(message.getFrom()))
                {
                    switch (message.getStatusCode())
                    {
                        case 200:
                            this.processResponse(message);
                            break;
                        case 401:
                            this.sendAuthResponse(message);
                            break;
                    }
                }
                break;
            // CONNECTED and any other remaining state route inbound requests to applications.
            default:
                to = message.getTo();
                if (!to.isSubResourceOf(this.warpId))
                {
                    WarpLogger.log(COMPONENT, Level.WARN, "Message discarded due to incorrect prefix of address [" + to + "]\n", message);
                    break;
                }
                
                // Strips the warp id prefix and a leading slash; e.g. warp id resource "/abc" and
                // target "/abc/chat/rooms/1" give app "chat" and resource "/rooms/1", while
                // "/abc/chat" gives resource "/".
                String resource = to.getResource().substring(this.warpId.getResource().length());
                if (resource.startsWith("/"))
                    resource = resource.substring(1);
                            
                int slashIndex = resource.indexOf('/');
                
                String appName;
                String appResource;
                
                if (slashIndex == -1)
                {
                    appName = resource;
                    appResource = "/";
                }
                else
                {
                    appName = resource.substring(0, slashIndex);
                    appResource = resource.substring(slashIndex);
                }
                
                WarpApplication app = this.apps.get(appName);
                
                if (app == null)
                {
                    String reason = "Could not find application with the name [" + appName + "]";
                    WarpLogger.log(COMPONENT, Level.ERROR, reason, "\n", message);
                    
                    // An unknown application gets a 404 with the reason text, queued through the
                    // normal buffer under the name "/".
                    StatusReplyMessage reply = new StatusReplyMessage(message, 404);
                    reply.setDataAsUtfString(reason);
                    
                    this.send(reply, "/");
                    
                    break;
                }
                
                MessageContext mcx = new MessageContextImpl(message, app);
                                
                // Each routed request runs on a new thread, so a slow handler does not delay the
                // transport's calling thread.
                new Thread(new RequestProcessor(mcx, appResource)).start();
                                
                break;
        }
        //@formatter:on
    }
    
    @Override
    public void unregister()
    {
        // The state changes first so that closes caused by this teardown finish with DISCONNECTED
        // instead of starting a reconnect.
        this.changeState(WarpConnectionState.DISCONNECTING);
        
        Message msg = new Message("DELETE", this.warpId);
        msg.setFrom(this.warpId);
        synchronized (this.transports)
        {
            try
            {
                // A failed DELETE is ignored so the transports still close.
                this.transports.get(this.transportNames.getFirst()).send(msg);
            }
            catch (IOException e)
            {
                // Nothing to do
            }
            
            // Closing works on a copy of the values, since a close can call back into this object;
            // clearing the map makes the next register rebuild transports from the configuration.
            for (WarpTransport transport : new ArrayList<WarpTransport>(this.transports.values()))
            {
                transport.close();
            }
            this.transports.clear();
        }
    }
    
    /**
     * @param t
     */
    @Override
    public void notifyTransportClose(WarpTransport t)
    {
        // Outside a deliberate disconnect, recovery runs on its own thread so the transport's
        // thread is not held by the sleep.
        if (this.state != WarpConnectionState.DISCONNECTING)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    synchronized (WarpCoreImpl.this.transports)
                    {
                        if (WarpCoreImpl.this.state != WarpConnectionState.DISCONNECTED)
                        {
                            // The first close moves to RECONNECTING and keeps the warp id for a
                            // short re-register. Later closes rotate the list, e.g. [ws, wss,
                            // http] becomes [wss, http, ws], and go to DISCONNECTED, which forces
                            // a full key registration.
                            if (WarpCoreImpl.this.connectionAttempt > 0)
                            {
                                WarpCoreImpl.this.transportNames.addLast(WarpCoreImpl.this.transportNames.remove(0));
                                
                                WarpCoreImpl.this.changeState(WarpConnectionState.DISCONNECTED);
                            } else
                                WarpCoreImpl.this.changeState(WarpConnectionState.RECONNECTING);
                        }
                    }
                        try
                        {
                            // The delay is attempt × 2000 ms, taken before the increment: 0 ms,
                            // then 2 s, then 4 s, up to the 300000 ms cap reached at attempt 150.
                            long timeout = Math.min(WarpCoreImpl.this.connectionAttempt++ * 2000, WarpCoreImpl.this.MAX_RECONNECT_INTERVAL);
                            WarpLogger.log(COMPONENT, Level.INFO, "Sleeping for ", new Long(timeout / 1000), " seconds before reconnecting...");
                            Thread.sleep(timeout);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        // Registration is retried even if the sleep is interrupted.
                        WarpCoreImpl.this.register();
                }
            }.start();
        }
        else
        {
            // A close during DISCONNECTING completes the teardown, and clearing warpId makes the
            // next registration a fresh one.
            this.changeState(WarpConnectionState.DISCONNECTED);
            this.warpId = null;
        }
    }
    
    /**
     * @param msg
     */
    private void processResponse(Message msg)
    {
        if (msg.getStatusCode() == 200)
        {
            this.changeState(WarpConnectionState.CONNECTED);
            // Queued messages are flushed as soon as the state is CONNECTED.
            this.internalSend();
            this.connectionAttempt = 0;
            
            String expiryHeader = msg.getHeader("x-gateway-session-expiry");
            if (expiryHeader == null)
            {
                WarpLogger.log(COMPONENT, Level.WARN, "Did not get session expiry data from the gateway. This session will most likely disconnect in 24 hours");
                return;
            }
            
            // The header is read as an absolute time in epoch milliseconds; a non-numeric value
            // makes parseLong throw out of this method. For expiry 24 h away (86400000 ms), the
            // delay is 82800000 ms, or 23 h.
            long sessionExpiry = Long.parseLong(expiryHeader.trim());
            final long renegotiationDelay = (sessionExpiry - System.currentTimeMillis()) * 23 / 24; // Renegotiate after 23/24s
                                                                                                    // of expiry
            if (this.renegotiationTask != null)
                this.renegotiationTask.cancel();
            // Cancelling the previous task keeps only the newest schedule in effect; the cancelled
            // flag is checked in perform.
            this.renegotiationTask = new RenegotiationTask();
            final RenegotiationTask task = this.renegotiationTask;
            
            new Thread()
            {
                {
                    // A daemon thread does not keep the JVM running while it waits.
                    this.setDaemon(true);
                }
                
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(renegotiationDelay);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    
                    task.run();
                }
            }.start();
            
        } else
        {
            // A non-200 auth reply ends the attempt without scheduling a reconnect.
            this.changeState(WarpConnectionState.DISCONNECTED);
            WarpLogger.log(COMPONENT, Level.FATAL, "Failed to authenticate at warp gateway: ", msg);
        }
    }
    
    /**
     * @param msg
     */
    private void sendAuthResponse(Message msg)
    {
        // The answer is a POST back to whoever sent the challenge.
        Message reply = new Message("POST", msg.getFrom());
        
        String auth = msg.getHeader(HeaderName.WWWAuthenticate);
        
        // Only a Digest challenge gets an answer; any other scheme stops with DISCONNECTED, so the
        // password is never sent in clear.
        if (auth.startsWith("Digest"))
        {
            try
            {
                DigestProvider digestProv = new DigestProvider(null);

                String guid = WarpURI.create(this.configuration.getGUID()).toString();
                
                // The GUID string fills both identity arguments and the password comes from the
                // configuration.
                reply.setHeader(HeaderName.Authorization, digestProv.computeAuthenticationResponse(auth, reply.getMethod(), guid, guid, this.configuration.getPassword(), 1));

            }
            catch (NoSuchAlgorithmException e1)
            {
                e1.printStackTrace();
            }
        }
        else
        {
            this.changeState(WarpConnectionState.DISCONNECTED);
            WarpLogger.log(COMPONENT, Level.FATAL, "Refused to send the password in clear text to the gateway: ", msg);
            return;
        }
        
        reply.setFrom(msg.getTo());
        // The gateway addresses the challenge to the assigned warp id, which is stored here and
        // becomes the descriptor's base URI.
        this.warpId = msg.getTo();
        // A first authentication goes through the transport's authorize call; during renegotiation
        // the reply is sent as an ordinary message and the state stays RENEGOTIATING until the
        // 200.
        if (this.state != WarpConnectionState.RENEGOTIATING)
        {
            this.changeState(WarpConnectionState.AUTH_SENT);
            
            synchronized (this.transports)
            {
                this.transports.get(this.transportNames.getFirst()).authorize(reply);
            }
        }
        else
        {
            try
            {
                WarpLogger.log(COMPONENT, Level.TRACE, "Renegotiating auth\n", reply);
                this.transports.get(this.transportNames.getFirst()).send(reply);
            }
            catch (IOException e)
            {
                WarpLogger.log(COMPONENT, Level.WARN, "Renegotiation failed", e);
            }
        }
    }
    
    /**
     * @return the warpId
     */
    @Override
    public WarpURI getWarpId()
    {
        return this.warpId;
    }
    
    /**
     * @param newState
     */
    private void changeState(WarpConnectionState newState)
    {
        // Returning early on an unchanged state means listeners only hear of real transitions.
        if (this.state == newState)
            return;
        
        WarpConnectionState oldState = this.state;
        this.state = newState;
        
        WarpLogger.log(COMPONENT, Level.DEBUG, "WarpId '", this.warpId, "' went into ", this.state.name(), " state.");
        
        // Listeners run on the calling thread under the listeners lock; each exception is caught,
        // so one listener cannot stop the others.
        synchronized (this.listeners)
        {
            for (WarpConnectionListener l : this.listeners)
            {
                try
                {
                    l.connectionStatusChanged(oldState, newState);
                }
                catch (Exception e)
                {
                    WarpLogger.log(COMPONENT, Level.WARN, "Error in a client when changing state");
                    WarpLogger.log(COMPONENT, Level.DEBUG, e);
                }
            }
        }
        
    }
    
    @Override
    public void setNumRequestThreads(int threadCount)
    {
        // Rejects values below 1.
        if (threadCount < 1)
            throw new IllegalArgumentException("Number of request processing threads must be at least 1");
    }
    
    /**
     * Builds a textbook RSA key: two 1024-bit probable primes (certainty 100, error chance at most
     * 2^-100) and e = 65537, retried until the modulus has exactly 2048 bits and e is coprime to
     * phi.
     */
    private KeyStorage generateKey()
    {
        // Create the bit size of the key
        int N = 2048;
        
        Random random = new SecureRandom();
        
        BigInteger one = new BigInteger("1");
        
        BigInteger p;
        BigInteger q;
        BigInteger phi;
        BigInteger n;
        BigInteger e;
        BigInteger d;
        
        do
        {
            p = new BigInteger(N / 2, 100, random);
            q = new BigInteger(N / 2, 100, random);
            
            phi = p.subtract(one).multiply(q.subtract(one));
            
            n = p.multiply(q);
            
            e = new BigInteger("65537");
            
            // The product of two 1024-bit primes can have only 2047 bits, which is one reason for
            // a retry; a gcd of 1 means d = e⁻¹ mod phi exists.
            if (n.bitLength() == N && phi.gcd(e).intValue() == 1)
            {
                d = e.modInverse(phi);
                break;
            }
        } while (true);
        
        // All parts are kept as hex strings, the form in which n and e go into the REGISTER
        // payload.
        return new KeyStorage(p.toString(16), q.toString(16), n.toString(16), e.toString(16), d.toString(16));
    }
    
    @Override
    public byte[] decrypt(byte[] data)
    {
        // Uses the private exponent d with modulus n; RSAUtil returns hex text, which is converted
        // back to bytes.
        return RSAUtil.fromHexString(RSAUtil.decrypt(data, this.keyStorage.getD(), this.keyStorage.getN()));
    }
    
    /**
     * Immutable holder for the key parts as hex strings.
     */
    class KeyStorage
    {
        private final String p;
        private final String q;
        private final String n;
        private final String e;
        private final String d;
        
        /**
         * @param p
         * @param q
         * @param n
         * @param e
         * @param d
         */
        public KeyStorage(String p, String q, String n, String e, String d)
        {
            super();
            this.p = p;
            this.q = q;
            this.n = n;
            this.e = e;
            this.d = d;
        }
        
        /**
         * @return the p
         */
        public String getP()
        {
            return this.p;
        }
        
        /**
         * @return the q
         */
        public String getQ()
        {
            return this.q;
        }
        
        /**
         * @return the n
         */
        public String getN()
        {
            return this.n;
        }
        
        /**
         * @return the e
         */
        public String getE()
        {
            return this.e;
        }
        
        /**
         * @return the d
         */
        public String getD()
        {
            return this.d;
        }
        
    }
    
    /**
     * When fired while CONNECTED and not cancelled, it sends a GUID-addressed REGISTER with a
     * single-byte payload; the gateway's 401 and 200 are then handled in the RENEGOTIATING branch
     * of notifyMessage.
     */
    class RenegotiationTask extends WarpTask
    {
        public RenegotiationTask()
        {
            super(WarpCoreImpl.this);
        }
        
        @Override
        public void perform()
        {
            if (!this.cancelled && WarpCoreImpl.this.state == WarpConnectionState.CONNECTED)
            {
                Message message = new Message("REGISTER", WarpURI.create(WarpCoreImpl.this.configuration.getGUID()));
                // The state changes before the send so the gateway's answer is routed to the
                // renegotiation branch.
                WarpCoreImpl.this.changeState(WarpConnectionState.RENEGOTIATING);
                message.setData(new byte[] { 0x01 });
                try
                {
                    WarpLogger.log(COMPONENT, Level.TRACE, "Renegotiating\n", message);
                    WarpCoreImpl.this.transports.get(WarpCoreImpl.this.transportNames.getFirst()).send(message);
                }
                catch (IOException e)
                {
                    WarpLogger.log(COMPONENT, Level.WARN, "Renegotiation failed", e);
                }
            }
            else
                WarpLogger.log(COMPONENT, Level.DEBUG, "Renegotiation skipped");
        }
    }
    
    /**
     * Runs the dispatch of one inbound request as a task owned by the target application; the
     * context must be a MessageContextImpl for the cast to succeed.
     */
    class RequestProcessor extends WarpTask
    {
        private final MessageContext mcx;
        private final String         appResource;
        
        
        public RequestProcessor(MessageContext mcx, String appResource)
        {
            super(((MessageContextImpl) mcx).getApplication());
            this.mcx = mcx;
            this.appResource = appResource;
        }
        
        @Override
        public void perform()
        {
            // The handler is resolved from the application-relative resource computed in
            // notifyMessage.
            ResourceDispatcher.dispatch(this.mcx, this.appResource);
        }
    }
}
