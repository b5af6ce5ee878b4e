package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.resources.Resource;

/**
 * Exposes messaging to a set of named URIs. This is the primary API to most of Warp's functionality by exposing the {@link Resource} class.
 */
public interface ResourceManager
{
    
    /**
     * Registers and returns a <code>Resource</code> with a random name.
     * 
     * @return the new <code>Resource</code>
     */
    public Resource addResource();
    
    /**
     * Registers and returns a <code>Resource</code> with the given name.
     * 
     * @param resourceName
     *            the name of the resource.
     * @return the new <code>Resource</code>
     */
    public Resource addResource(String resourceName);
    
    /**
     * Returns the <code>Resource</code> specified by the given name.
     * 
     * @param resourceName
     *            the name of the resource.
     * 
     * @return the <code>Resource</code>, or <code>null</code> if it does not exist.
     */
    public Resource getResource(String resourceName);
    
    /**
     * Returns the <code>Resource</code> specified by the given name.
     * 
     * @param resourceName
     *            the name of the resource.
     * @param create
     *            whether to create the resource if it does not exist
     * 
     * @return the <code>Resource</code>, or <code>null</code> if it does not exist and create is <code>false</code>.
     */
    public Resource getResource(String resourceName, boolean create);
    
    /**
     * Returns the <code>Resource</code> specified by the given name, specifying if it should be of a certain {@link Resource} type.
     * 
     * @param resourceName
     *            the name of the resource
     * @param resourceType
     *            the type of the resource. Legal types are Resource or one of that's sub-classes.
     * 
     * @return the <code>Resource</code>
     * @throws WarpException
     *             in case the type of the resource is not matching the object returned from the resource manager.
     */
    public Resource getResource(String resourceName, Class resourceType) throws WarpException;
    
    /**
     * Removes the given <code>Resource</code>.
     * 
     * @param resourceName
     */
    public Resource removeResource(String resourceName);
    
    /**
     * Removes the given <code>Resource</code>.
     * 
     * @param resource
     *            the <code>Resource</code> to remove.
     */
    public void removeResource(Resource resource);
    
    // Message handlers
    
    /**
     * Adds a <code>MessageListener</code> to any incoming resource events
     * 
     * @param listener
     *            the listener to add.
     */
    public Resource addIncomingMessageListener(MessageListener listener, String listenerName);
    
    /**
     * Removes a <code>MessageListener</code> from incoming resource events
     * 
     * @param listener
     *            the listener to remove.
     */
    public void removeIncomingMessageListener(MessageListener listener, String listenerName);
    
    /**
     * Adds a <code>MessageListener</code> to any outgoing messages.
     * 
     * @param listener
     *            the listener to add.
     */
    public Resource addOutgoingMessageListener(MessageListener listener, String listenerName);
    
    /**
     * Removes a <code>MessageListener</code> from outgoing messages.
     * 
     * @param listener
     *            the listener to remove.
     */
    public void removeOutgoingMessageListener(MessageListener listener, String listenerName);
    
}
