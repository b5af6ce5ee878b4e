package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.api.session.SessionManager;
import com.ericsson.research.warp.util.WarpLogger;

import java.util.ArrayList;

/**
 * 
 * The Warp application base class.
 * 
 */

public abstract class WarpApplication
{
    
    /**
     * The descriptor holds the ID of this service.
     */
    public ServiceDescriptor       descriptor;
    
    /**
     * The <code>SessionManager</code>. Can be used to enumerate clients and collect still alive sessions.
     */
    public SessionManager          sessions;
    
    /**
     * The <code>Messenger</code> object used to route messages to the client.
     */
    public Messenger               network;
    
    /**
     * The <code>ResourceManager</code> object for publication of resources.
     */
    public ResourceManager         resources;
    
    /**
     * The <code>Logger</code> instance for logging services.
     */
    public Logger                  logger;
    
    private ArrayList<WarpServiceLifecycleListener> lifecycleListeners;

    /**
     * Registers this service with the Warp framework.
     * @throws WarpException 
     */
    public abstract void register() throws WarpException;
    
    /**
     * Unregisters this service with the Warp framework.
     * @throws WarpException 
     */
    public abstract void unregister() throws WarpException;

    /**
     * Add a listener for service registration and unregistration.
     * 
     * @param l the listener to add
     */
    public void addLifecycleListener(WarpServiceLifecycleListener l)
    {
        if (this.lifecycleListeners == null)
            this.lifecycleListeners = new ArrayList<WarpServiceLifecycleListener>();
        
        this.lifecycleListeners.add(l);
    }

    /**
     * Remove a service lifecycle listener.
     * 
     * @param l the listener to remove
     */
    public void removeLifecycleListener(WarpServiceLifecycleListener l)
    {
        if (this.lifecycleListeners == null)
            return;
        
        this.lifecycleListeners.remove(l);
    }

    /**
     * Notify all lifecycle listeners of registration.
     */
    protected void notifyRegistered()
    {
        if (this.lifecycleListeners == null)
            return;
        
        for (WarpServiceLifecycleListener l: new ArrayList<WarpServiceLifecycleListener>(this.lifecycleListeners))
        {
            try
            {
                l.serviceRegistered(this);
                
            } catch (Exception e)
            {
                WarpLogger.log(WarpComponent.API, Logger.Level.DEBUG, "Exception while notifying service of registration; ", e);
            }
        }
    }

    /**
     * Notify listeners of our unregistration.
     */
    protected void notifyUnregistered()
    {
        if (this.lifecycleListeners == null)
            return;
        
        for (WarpServiceLifecycleListener l: new ArrayList<WarpServiceLifecycleListener>(this.lifecycleListeners))
        {
            try
            {
                l.serviceUnregistered(this);
                
            } catch (Exception e)
            {
                WarpLogger.log(WarpComponent.API, Logger.Level.DEBUG, "Exception while notifying service of unregistration; ", e);
            }
        }
    }
}
