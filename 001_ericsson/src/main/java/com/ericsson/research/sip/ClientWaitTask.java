/*
 * Timer task that ends a client transaction once its wait period is over. It holds the lock from
 * getTimerDKLock and reports any termination failure to the request core.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;

import java.util.TimerTask;

final class ClientWaitTask extends TimerTask
{
    private final SipClientTransaction clientTransaction;
    
    ClientWaitTask(SipClientTransaction t)
    {
        this.clientTransaction = t;
    }
    
    public final void run()
    {
        synchronized (SipClientTransaction.getTimerDKLock(this.clientTransaction))
        {
            // A null waitTimerDK field means the timer no longer applies. The task then only logs,
            // and the transaction is left as it is.
            if (this.clientTransaction.waitTimerDK == null)
            {
                Logger.log("Timer DorK cancelled******************", 32);
            }
            else
            {
                
                Logger.log("Executing Timer DorK", 32);
                
                try
                {
                    this.clientTransaction.terminate();
                }
                catch (SipEngineException e)
                {
                    this.clientTransaction.getRequest().getCore().processException(e);
                }
            }
        }
    }
}
