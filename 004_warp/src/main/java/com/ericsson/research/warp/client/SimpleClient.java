package com.ericsson.research.warp.client;

import com.ericsson.research.warp.api.WarpClient;

/**
 * A Warp client named "simple", registered with the gateway of the default WarpConfiguration.
 */
public class SimpleClient extends WarpClient
{
    public SimpleClient()
    {
        super("simple");
    }
}
