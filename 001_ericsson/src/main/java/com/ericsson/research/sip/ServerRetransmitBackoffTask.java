/*
 * Timer task that resends a server transaction's last response and then reschedules itself with a
 * doubled interval, so retransmissions back off until they reach a fixed ceiling.
 */
package com.ericsson.research.sip;

import java.util.TimerTask;

final class ServerRetransmitBackoffTask extends TimerTask
{
    private final SipServerTransaction transaction;
    
    ServerRetransmitBackoffTask(SipServerTransaction transaction)
    {
        this.transaction = transaction;
    }
    
    public final void run()
    {
        try
        {
            SipServerTransaction.sendResponseNow(this.transaction, SipServerTransaction.getLastResponse(this.transaction));
            // The interval doubles with a cap of 4000, so 500 becomes 1000, 2000, 4000 and then
            // stays at 4000. It is stored before scheduleRetransmit is called.
            SipServerTransaction.setRetransmitInterval(this.transaction, Math.min(SipServerTransaction.getRetransmitInterval(this.transaction) << 1, SipConstants.T2));
            this.transaction.scheduleRetransmit();
        }
        catch (SipEngineException ex)
        {
            this.transaction.getRequest().getCore().processException(ex);
        }
    }
}
