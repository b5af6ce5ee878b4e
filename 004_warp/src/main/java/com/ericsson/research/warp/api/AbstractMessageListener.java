/*
 * Base MessageListener. The three-argument receiveMessage drops the context map and forwards to
 * the two-argument form, which subclasses must override or it throws IllegalStateException. By
 * default the expected type is Message and the weight is 0.
 */
package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.resources.Resource;

import java.util.Map;

public abstract class AbstractMessageListener implements MessageListener
{
    final Class expectedMessageClass;
    
    public AbstractMessageListener()
    {
        expectedMessageClass = Message.class;
    }
    
    public AbstractMessageListener(Class cls)
    {
        this.expectedMessageClass = cls;
    }
    
    public boolean receiveMessage(Message message, Resource r, Map ctx)
    {
        return receiveMessage(message, r);
    }
    
    public boolean receiveMessage(Message message, Resource r)
    {
        throw new IllegalStateException("Undefined receiveMessage(Message message, Resource resource)");
    }
    
    public Class expectedMessageType()
    {
        return this.expectedMessageClass;
    }
    
    /**
     * Returns 0, the same value as IncomingWeights.USER_DEFAULT, so a listener is ordered at the
     * user default position unless a subclass overrides this.
     */
    public int getWeight()
    {
        return 0;
    }
}
