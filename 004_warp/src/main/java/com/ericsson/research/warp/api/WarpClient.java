package com.ericsson.research.warp.api;

import com.ericsson.research.warp.spi.AndroidLoggerImpl;

/**
 *
 * The WarpClient class handles the synchronization and registration of Warp
 * services. This is the main interaction point to the functionality of the Warp
 * framework.
 *
 */
public class WarpClient extends AbstractWarpClient
{
    
    /**
     * Constructs a new WarpClient
     * 
     * @param id the ID of our client
     */
    public WarpClient(String id)
    {
        this(id, null);
    }
    
    /**
     * Constructs a new WarpClient
     * 
     * @param id the ID of this client
     * @param manager the <code>WarpCore</code> for this client
     */
    public WarpClient (String id, WarpCore manager)
    {
        super(id, manager);
        WarpConfiguration.getDefault().disableTransport("wss");
    }
    
    @Override
    protected void createLogger()
    {
        this.logger = new AndroidLoggerImpl(this.descriptor);
    }
    
}
