package com.ericsson.research.warp.api;

import java.util.HashMap;

/**
 * A class containing contextual information about a message flowing through the Warp Core.
 */
public interface MessageContext
{
    
    /** A key used to access the current MessageContext */
    public static final String CONTEXT_KEY = "MESSAGE_CONTEXT_KEY";
    
    /**
     * The message being handled.
     */
    public abstract Message getMessage();
    
    /**
     * Increases the reference count of this MessageContext
     */
    public void use();
    
    /**
     * Decreases the reference count of this MessageContext and ends processing if the count reaches zero
     */
    public void end();
    
    public HashMap getContextMap();
    
}
