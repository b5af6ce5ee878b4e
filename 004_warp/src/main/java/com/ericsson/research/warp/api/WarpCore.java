package com.ericsson.research.warp.api;

public interface WarpCore
{
    /**
     * @param windowId the window ID that will be associated with this client
     * @param client The <code>AbstractWarpClient</code> to receive messages for
     *            <code>windowId</code>.
     * @throws WarpException if the registration fails.
     */
    public abstract void registerClient(String windowId, AbstractWarpClient client) throws WarpException;
    
    
    /**
     * Unregisters an <code>AbstractWarpClient</code> by its ID.
     * 
     * @param windowId the ID that should be unregistered.
     */
    public abstract void unregisterClient(String windowId);
    
    
    /**
     * Retrieves the <code>AbstractWarpClient</code> object registered with the
     * specified <code>windowId</code>.
     * 
     * @param windowId the WindowID to query for.
     * 
     * @return the <code>AbstractWarpClient</code> registered with the
     *         <code>windowId</code>.
     */
    public abstract AbstractWarpClient getClient(String windowId);
    
    
    /**
     * Adds a <code>WarpConnectionListener</code>.
     * 
     * @param listener the <code>WarpConnectionListener</code> to be notified of
     *            connection state changes.
     * 
     */
    public void addConnectionListener(WarpConnectionListener listener);
    
}
