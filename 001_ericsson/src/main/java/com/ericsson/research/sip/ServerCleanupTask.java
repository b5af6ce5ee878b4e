/*
 * Timer task that resends a server transaction's last response and then restarts the transaction's
 * provisional timer.
 */
package com.ericsson.research.sip;

import java.util.TimerTask;

final class ServerCleanupTask extends TimerTask
{
    private final SipServerTransaction transaction;
    
    ServerCleanupTask(SipServerTransaction transaction)
    {
        this.transaction = transaction;
    }
    
    public final void run()
    {
        try
        {
            SipServerTransaction.sendResponseNow(this.transaction, SipServerTransaction.getLastResponse(this.transaction));
        }
        catch (SipEngineException ex)
        {
            this.transaction.getRequest().getCore().processException(ex);
        }
        // This call sits outside the try, so the provisional timer restarts even when the resend
        // failed and its error was reported.
        this.transaction.startProvisionalTimer();
    }
}
