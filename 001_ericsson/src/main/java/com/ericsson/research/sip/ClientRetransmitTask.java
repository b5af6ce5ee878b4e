/*
 * Timer task that resends a client transaction's request to its stored remote host, port and
 * transport, then lengthens the retransmit interval and rearms itself through startTimerAE. All of
 * this runs under the lock from getTimerAELock. Any exception, including non-SIP ones from the
 * transport, is wrapped and reported to the request core.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;

import java.util.TimerTask;

final class ClientRetransmitTask extends TimerTask
{
    private final SipClientTransaction clientTransaction;
    
    ClientRetransmitTask(SipClientTransaction t)
    {
        this.clientTransaction = t;
    }
    
    public final void run()
    {
        synchronized (SipClientTransaction.getTimerAELock(this.clientTransaction))
        {
            // A null retransmitTimerAE field means the timer no longer applies, so nothing is sent
            // and the timer is not rearmed.
            if (this.clientTransaction.retransmitTimerAE == null)
            {
                Logger.log("Timer AorE cancelled******************", 32);
                return;
            }
            
            Logger.log("Executing Timer AorE-------------------------------", 32);
            try
            {
                SipClientTransport.sendRequest(this.clientTransaction.getRequest().getCore(), this.clientTransaction.getRequest(), SipClientTransaction.getRemoteHost(this.clientTransaction), SipClientTransaction.getRemotePort(
                        this.clientTransaction), SipClientTransaction.getTransport(this.clientTransaction));
                // When state is 3, the interval is set straight to 4000. Otherwise it doubles up
                // to a cap of 4000, giving 500, 1000, 2000, 4000, 4000.
                SipClientTransaction.setRetransmitInterval(this.clientTransaction, this.clientTransaction.state == 3 ? SipConstants.T2 : Math.min(SipClientTransaction
                        .getRetransmitInterval(this.clientTransaction) << 1, SipConstants.T2));
                this.clientTransaction.startTimerAE();
            }
            catch (Exception e)
            {
                this.clientTransaction.getRequest().getCore().processException(new SipEngineException(e));
            }
        }
    }
}
