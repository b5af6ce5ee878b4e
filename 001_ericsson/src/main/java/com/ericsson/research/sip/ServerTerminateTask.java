/*
 * Timer task that terminates a server transaction when it fires. Any SipEngineException from
 * terminate is passed to the request core, so it does not escape into the timer thread.
 */
package com.ericsson.research.sip;

import java.util.TimerTask;

final class ServerTerminateTask extends TimerTask
{
    private final SipServerTransaction transaction;
    
    ServerTerminateTask(SipServerTransaction transaction)
    {
        this.transaction = transaction;
    }
    
    public final void run()
    {
        try
        {
            this.transaction.terminate();
        }
        catch (SipEngineException ex)
        {
            this.transaction.getRequest().getCore().processException(ex);
        }
    }
}
