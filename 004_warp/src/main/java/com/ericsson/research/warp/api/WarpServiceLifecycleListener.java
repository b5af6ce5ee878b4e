package com.ericsson.research.warp.api;

public interface WarpServiceLifecycleListener
{
    /**
     * Notify the listener that the service has been registered.
     * 
     * @param a the service calling us
     */
    public void serviceRegistered(WarpApplication a);
    
    
    /**
     * Notify the listener that the service has been unregistered.
     * 
     * @param a the service calling us
     */
    public void serviceUnregistered(WarpApplication a);
}
