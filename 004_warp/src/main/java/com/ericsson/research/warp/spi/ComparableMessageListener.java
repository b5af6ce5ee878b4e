package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.resources.Resource;

import java.util.Map;

/**
 * Wraps a listener so that a sorted set orders listeners by weight (lowest first); equal to any wrapper of the same listener.
 */
public class ComparableMessageListener extends AbstractMessageListener implements Comparable<ComparableMessageListener>
{
    private final MessageListener listener;
    
    public ComparableMessageListener(MessageListener listener)
    {
        super(listener.expectedMessageType());
        this.listener = listener;
    }
    
    @Override
    public boolean receiveMessage(Message message, Resource r, Map ctx)
    {
        if (this.listener instanceof AbstractMessageListener)
            return ((AbstractMessageListener) this.listener).receiveMessage(message, r, ctx);
        return this.listener.receiveMessage(message, r);
    }
    
    @Override
    public int getWeight()
    {
        return this.listener.getWeight();
    }
    
    public int compareTo(ComparableMessageListener o)
    {
        if (this.listener == o.listener)
            return 0;
        if (this.getWeight() != o.getWeight())
            return this.getWeight() < o.getWeight() ? -1 : 1;
        return Integer.compare(System.identityHashCode(this.listener), System.identityHashCode(o.listener));
    }
    
    @Override
    public boolean equals(Object o)
    {
        return o instanceof ComparableMessageListener && ((ComparableMessageListener) o).listener == this.listener;
    }
    
    @Override
    public int hashCode()
    {
        return System.identityHashCode(this.listener);
    }
}
