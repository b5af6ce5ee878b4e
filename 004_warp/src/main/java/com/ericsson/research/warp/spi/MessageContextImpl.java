package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageContext;
import com.ericsson.research.warp.api.WarpApplication;

import java.util.HashMap;

/**
 * The context of one incoming message while it is dispatched to the resources of an application.
 */
public class MessageContextImpl implements MessageContext
{
    private final Message         message;
    private final WarpApplication application;
    private final HashMap         contextMap = new HashMap();
    private int                   references = 0;
    
    @SuppressWarnings("unchecked")
    public MessageContextImpl(Message message, WarpApplication application)
    {
        this.message = message;
        this.application = application;
        this.contextMap.put(CONTEXT_KEY, this);
    }
    
    public Message getMessage()
    {
        return this.message;
    }
    
    public WarpApplication getApplication()
    {
        return this.application;
    }
    
    public synchronized void use()
    {
        this.references++;
    }
    
    public synchronized void end()
    {
        this.references--;
    }
    
    public HashMap getContextMap()
    {
        return this.contextMap;
    }
}
