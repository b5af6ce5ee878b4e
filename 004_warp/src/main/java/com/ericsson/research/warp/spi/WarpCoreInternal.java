package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.spi.transport.WarpTransport;

public interface WarpCoreInternal
{
    /**
     * Sends a message to the gateway.
     * 
     * @param message the message to send
     * @param appName the name of the application who creates (and takes ownership) of this message
     * @throws WarpException
     */
    void send(Message message, String appName) throws WarpException;
    
    /**
     * A message has been received, notify the application layer
     * 
     * @param message the received message
     */
    void notifyMessage(Message message);
    
    /**
     * Called from the transport layer when a transport has closed.
     * 
     * @param transport the transport that closed
     */
    void notifyTransportClose(WarpTransport transport);
    
    
    /**
     * Obtains the current value of the warp id
     * 
     * @return the warpId
     */
    WarpURI getWarpId();
    
    /**
     * Sets the number of threads used to process incoming requests
     * 
     * @param threadCount the number of threads
     */
    void setNumRequestThreads(int threadCount);
    
    
    byte[] decrypt(byte[] data);
}
