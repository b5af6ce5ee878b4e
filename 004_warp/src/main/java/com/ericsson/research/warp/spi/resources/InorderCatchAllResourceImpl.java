/*
 * Combines the in-order delivery of InorderResourceImpl with catch-all behaviour. It is named
 * "**", matches every path, and checks outgoing senders with CatchAllResourceImpl's shared static
 * rule.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.CatchAllResource;

public class InorderCatchAllResourceImpl extends InorderResourceImpl implements CatchAllResource
{
    
    public InorderCatchAllResourceImpl(ResourceInternal source)
    {
        super(source);
        this.name = "**";
        this.children.put(this.name, this.proxy);
    }
    
    /**
     * Replaces the in-order weight; the incoming listener registered by the superclass reads it
     * through this overridden getWeight.
     */
    public int getWeight()
    {
        return -687865806;
    }
    
    public boolean matches(String path)
    {
        return true;
    }
    
    @Override
    public void checkMessageBeingSent(Message msg) throws WarpException
    {
        CatchAllResourceImpl.checkMessageBeingSentImpl(this, msg);
    }
    
}
