package com.ericsson.research.warp.spi.transport;

import com.ericsson.research.warp.api.Message;

import java.io.IOException;

/**
 * A connection to the gateway. Implementations have a constructor (String uri, WarpCoreInternal core), hand incoming messages to
 * core.notifyMessage and report their end with core.notifyTransportClose.
 */
public interface WarpTransport
{
    public void setUri(String uri);
    
    public void register(Message message);
    
    public void authorize(Message message);
    
    public void send(Message message) throws IOException;
    
    public void close();
}
