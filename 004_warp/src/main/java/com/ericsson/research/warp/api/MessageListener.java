package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.resources.Resource;

/**
 ** An interface that is implemented by classes that are interested in received messages.
 */
public interface MessageListener
{
    
    public static class IncomingWeights
    {
        public static final int FIRST           = Integer.MIN_VALUE;
        public static final int RESOURCE_INORDER= -687865856;
        public static final int RESOURCE_STREAM = -671088640;
        public static final int API_SESSION     = -268435456;
        public static final int USER_DEFAULT    = 0;
        public static final int SERVLET         = Integer.MAX_VALUE - 1;
        public static final int LAST            = Integer.MAX_VALUE;
    }
    
    class OutgoingWeights
    {
        public static final int FIRST        = Integer.MIN_VALUE;
        public static final int USER_DEFAULT = 0;
        public static final int API_SESSION  = 268435456;
        public static final int LAST         = Integer.MAX_VALUE;
    }
    
    /** Returns the weight used to order this listener among the others */
    public int getWeight();
    
    /**
     * Notifies a listener that a message has been received. The messages publishing is interrupted if the method returns <code>true</code>.
     * 
     * @param message
     *            the message received.
     * @param sourceResource
     *            the resource that is the source of the event.
     * @return whether or not to interrupt propagation of the event
     */
    public boolean receiveMessage(Message message, Resource sourceResource);
    
    /**
     * Returns the type of message expected by this listener. If the message published to
     * this class is not assignable to the class returned, the listener should not be called.
     * 
     * @return the message class
     */
    public Class expectedMessageType();
    
}
