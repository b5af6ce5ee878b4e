/*
 * Timer task that gives up on a client transaction. While holding the lock from getTimerBFLock, it
 * terminates the transaction and reports a timeout error to the request core.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;

import java.util.TimerTask;

final class ClientTimeoutTask extends TimerTask
{
    private final SipClientTransaction clientTransaction;
    
    ClientTimeoutTask(SipClientTransaction t)
    {
        this.clientTransaction = t;
    }
    
    public final void run()
    {
        synchronized (SipClientTransaction.getTimerBFLock(this.clientTransaction))
        {
            // A null timeoutTimerBF field means this timer no longer applies, so the task logs and
            // returns. The check and the termination happen inside one hold of the lock, so other
            // holders of that lock see them as a single step.
            if (this.clientTransaction.timeoutTimerBF == null)
            {
                Logger.log("Timer BorF cancelled******************", 32);
                return;
            }
            
            Logger.log("Executing Timer BorF", 32);
            
            try
            {
                this.clientTransaction.terminate();
                this.clientTransaction.getRequest().getCore().processException(new SipEngineException("Timeout in " + this.clientTransaction));
            }
            catch (SipEngineException e)
            {
                this.clientTransaction.getRequest().getCore().processException(e);
            }
        }
    }
}
