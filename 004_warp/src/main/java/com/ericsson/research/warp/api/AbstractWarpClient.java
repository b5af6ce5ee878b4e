/*
 * Base class for clients that reach the network through a WarpCore. Construction builds a
 * ClientDescriptor, a messenger that hands each outgoing message to the core under the client's
 * name, and a resource manager. If no core was passed in, register() creates one from the
 * validated default WarpConfiguration, attaches it to the descriptor and creates the logger. It
 * then installs a connection listener that turns state changes into registered or unregistered
 * notifications, and finally asks the core to register the client. The core field is shared by the
 * send path, register() and unregister(); the last two are synchronized.
 */
package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.configuration.ClientDescriptor;
import com.ericsson.research.warp.spi.AbstractMessenger;
import com.ericsson.research.warp.spi.StandardOutLogger;
import com.ericsson.research.warp.spi.WarpCoreImpl;
import com.ericsson.research.warp.spi.WarpCoreInternal;
import com.ericsson.research.warp.spi.resources.ResourceManagerImpl;

public abstract class AbstractWarpClient extends WarpApplication
{
    private final String name;
    private WarpCore     core;
    
    public AbstractWarpClient(String identifier)
    {
        this(identifier, null);
    }
    
    public AbstractWarpClient(String name, WarpCore core)
    {
        this.name = name;
        this.core = core;
        // The descriptor id is the runtime class name plus the client name, e.g. TestClient with
        // name "test" gives "com.ericsson.research.warp.TestClient.test".
        this.descriptor = new ClientDescriptor(this.getClass().getName() + "." + name, "Warp", name, null, null, (String[][]) null);
        
        if (core != null)
        {
            ((ClientDescriptor) this.descriptor).setCore((WarpApplication) core);
            // The logger needs a core on the descriptor, so with a null core it is created later,
            // in register().
            this.createLogger();
        }
        
        this.network = new AbstractMessenger(this) {
            
            // Outgoing messages go to the core tagged with this client's name, so a core must
            // exist, passed in or created by register(), before anything is sent.
            @Override
            protected void sendMessage(Message message) throws WarpException
            {
                ((WarpCoreInternal) AbstractWarpClient.this.core).send(message, AbstractWarpClient.this.name);
            }
            
            @Override
            protected void processFromField(Message message)
            {
            }
        };
        this.resources = new ResourceManagerImpl(this);
    }
    
    protected void createLogger()
    {
        this.logger = new StandardOutLogger(this.descriptor);
    }
    
    public synchronized void register() throws WarpException
    {
        if (this.core == null)
        {
            this.core = new WarpCoreImpl(WarpConfiguration.getDefault().validate());
            ((ClientDescriptor) this.descriptor).setCore((WarpApplication) this.core);
            createLogger();
        }
        
        // Each call to register() adds another connection listener to the core.
        this.core.addConnectionListener(new WarpConnectionListener() {
            
            @Override
            public void connectionStatusChanged(WarpConnectionState previousState, WarpConnectionState state)
            {
                switch (state.value())
                {
                                // A disconnect coming straight from AUTH_SENT or REGISTERING is
                                // not reported; a drop from any other previous state calls
                                // notifyUnregistered.
                                case WarpConnectionState._DISCONNECTED:
                                    // When the connection drops, notify the application that it's gone
                                    if (previousState != WarpConnectionState.AUTH_SENT && previousState != WarpConnectionState.REGISTERING)
                                        notifyUnregistered();
                                    break;
                                case WarpConnectionState._CONNECTED:
                                    // When the connection is established, notify the application that it's registered
                                    notifyRegistered();
                                    break;
                                default:
                                    break;
                }
            }
        });
        
        this.core.registerClient(this.name, this);
    }
    
    public synchronized void unregister()
    {
        // Does nothing when no core was passed in and register() was never called.
        if (this.core != null)
            this.core.unregisterClient(this.name);
    }
}
