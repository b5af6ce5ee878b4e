/*
 * Timer task that immediately resends a server transaction's last response and then flags its 100
 * Trying as sent. Send failures go to the request core's exception handler.
 */
package com.ericsson.research.sip;

import java.util.TimerTask;

final class ServerRetransmitTask extends TimerTask
{
    private final SipServerTransaction transaction;
    
    ServerRetransmitTask(SipServerTransaction transaction)
    {
        this.transaction = transaction;
    }
    
    public final void run()
    {
        
        try
        {
            // The flag is set only after a successful send, because an exception skips the next
            // line.
            SipServerTransaction.sendResponseNow(this.transaction, SipServerTransaction.getLastResponse(this.transaction));
            SipServerTransaction.markTrying100Sent(this.transaction, true);
        }
        catch (SipEngineException ex)
        {
            this.transaction.getRequest().getCore().processException(ex);
        }
        
    }
}
