/*
 * Timer task that ends a server transaction when its timeout fires, then reports the failure
 * through the request core's exception handler, naming timer H.
 */
package com.ericsson.research.sip;

import java.util.TimerTask;

final class ServerTimeoutTask extends TimerTask
{
    private final SipServerTransaction transaction;
    
    ServerTimeoutTask(SipServerTransaction transaction)
    {
        this.transaction = transaction;
    }
    
    public final void run()
    {
        try
        {
            this.transaction.terminate();
            // Termination runs first. If terminate throws, only that exception is reported and the
            // timeout message is never sent.
            this.transaction.getRequest().getCore().processException(new SipEngineException(this.transaction + " failed" + " (timer H expired)"));
        }
        catch (SipEngineException ex)
        {
            this.transaction.getRequest().getCore().processException(ex);
        }
    }
}
