/*
 * Server-side SIP transaction that, for one initial request, tracks a numeric state and runs its
 * timers on one shared Timer. The constructor takes the branch from the topmost Via, sets state 3
 * for INVITE or 2 otherwise, registers the transaction in SipTransaction.transactions and, for
 * INVITE, prepares a 100 response and schedules a ServerRetransmitTask after 200 ms. sendResponse
 * applies per-state rules and sends through sendViaTransport to SipServerTransport; receiveRequest
 * absorbs ACKs and retransmitted requests and passes other requests to the core. terminate cancels
 * the timer tasks it holds, unregisters from SipServerTransport and sets state 6. Static
 * package-level accessors expose lastResponse, the retransmit interval and the 100-sent flag.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Configuration;
import com.ericsson.research.Logger;
import com.ericsson.research.sip.header.RequireHeader;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.header.ViaHop;

import java.util.Timer;
import java.util.TimerTask;

public class SipServerTransaction extends SipTransaction
{
    private TimerTask                trying100Task;
    private TimerTask                retransmitTask;
    private TimerTask                finalTimeoutTask;
    private TimerTask                ackTimeoutTask;
    private TimerTask                provisionalTask;
    /**
     * Shared by every server transaction; a java.util.Timer runs all its tasks on one background
     * thread, so a slow task delays the others.
     */
    private static final Timer       TIMER = new Timer();
    /**
     * Starts at T1 and is read and changed only through the static accessors below.
     */
    private long                     retransmitInterval = SipConstants.T1;
    /**
     * Resent whenever a retransmitted request arrives in state 3 or 4; for INVITE a 2xx is never
     * stored here.
     */
    private SipResponse              lastResponse;
    /**
     * Once true, sendResponse drops any further 100 on an INVITE transaction.
     */
    private boolean                  trying100Sent;

    protected SipServerTransaction(SipRequest initialRequest) throws SipEngineException
    {
        super();
        if (initialRequest == null)
            throw new IllegalArgumentException();
        this.setInitialRequest(initialRequest);

        // Only the first Via is read, and its first hop's branch forms part of the transaction's
        // identity.
        ViaHeader via = (ViaHeader) initialRequest.getHeader("Via");
        if (via == null || via.getNumberOfHops() == 0)
        {
            throw new SipEngineException("Missing Via header");
        }
        this.branch = via.getHop(0).getParameter("branch");
        if (this.branch == null)
            throw new SipEngineException("Missing branch parameter in Via header");

        // INVITE starts in state 3 (proceeding) and other methods in 2 (trying); the registration
        // below uses the key from getTransactionId(request, false).
        if (this.isInvite())
        {
            // Switch automatically to proceeding (3) if INVITE
            this.state = 3;
        }
        else
            this.state = 2; // trying

        // Add this transaction to the pool of available transactions
        SipTransaction.transactions.put(SipTransaction.getTransactionId(initialRequest, false), this);

        // Fire the 100 Trying timer
        if (this.isInvite())
        {
            // Storing the prepared 100 as lastResponse means an INVITE retransmitted before any
            // application response is answered with this 100 by receiveRequest.
            this.lastResponse = this.getInitialRequest().createResponse(100);
            this.trying100Task = new ServerRetransmitTask(this);
            TIMER.schedule(this.trying100Task, 200);
        }
    }

    /**
     * Each call replaces retransmitTask, so terminate and an incoming ACK cancel only the most
     * recently scheduled task.
     */
    protected final void scheduleRetransmit()
    {
        this.retransmitTask = new ServerRetransmitBackoffTask(this);
        TIMER.schedule(this.retransmitTask, this.retransmitInterval);
    }

    private void scheduleAckTimeout()
    {
        this.ackTimeoutTask = new ServerTerminateTask(this);
        // INVITE waits T4 after the ACK in state 5; non-INVITE waits 32000 ms after its final
        // response.
        TIMER.schedule(this.ackTimeoutTask, this.isInvite()?SipConstants.T4:32000);
    }

    protected final void startProvisionalTimer()
    {
        this.provisionalTask = new ServerCleanupTask(this);
        TIMER.schedule(this.provisionalTask, SipConstants.PROVISIONAL_TIMEOUT);
    }

    /**
     * Synchronized together with receiveRequest, so a response and an incoming request for the
     * same transaction are processed one at a time.
     */
    protected final synchronized void sendResponse(SipResponse response) throws SipEngineException
    {
        Logger.log(this + " is sending " + response.toShortString(), 32);
        if (response == null)
            throw new IllegalArgumentException();
        if (this.isInvite())
        {
            // An INVITE transaction accepts responses only in state 3; once a final negative
            // response moves it to state 4, later responses are silently dropped.
            if (this.state != 3)
            {
                return;
            }

            if (this.trying100Sent && response.getStatusCode() == 100)
            {
                // A 100 Trying has been sent previously, don't send other
                return;
            }

            // Any response that passes the checks above cancels the pending automatic 100 task.
            if (this.trying100Task != null)
            {
                this.trying100Task.cancel();
            }

            // Example: a 486 is stored and resent on a retransmitted INVITE, while a 200 is not
            // stored because the transaction terminates right after sending it.
            if (response.getStatusCode() < 200 || response.getStatusCode() > 299)
            {
                // Store as last response except 2xx
                this.lastResponse = response;
            }

            // First send the response, in order to avoid further
            // problems
            this.sendViaTransport(response);

            // For 300 to 699, retransmission is scheduled only over UDP, the state becomes 4 and a
            // 32000 ms timeout is scheduled.
            if (response.getStatusCode() >= 300 && response.getStatusCode() <= 699)
            {
                // Negative final response has been sent
                ViaHop via = ((ViaHeader) response.getHeader("Via")).getHop(0);
                if ("udp".equalsIgnoreCase(via.getTransport()))
                {
                    this.scheduleRetransmit();
                }
                this.state = 4; // completed
                // Start timer to delete transaction after 32s
                this.finalTimeoutTask = new ServerTimeoutTask(this);
                TIMER.schedule(this.finalTimeoutTask, 32000);
                // Cancel retransmit of provisional responses
                this.stopProvisionalTimer();
                return;
            }
            else if (response.getStatusCode() >= 101 && response.getStatusCode() <= 199)
            {
                // Reliable provisional response, start timer to retransmit
                RequireHeader rh;
                // Only a 101 to 199 carrying Require with 100rel starts the provisional timer; a
                // plain 100 falls to the next branch and just returns.
                if ((rh = (RequireHeader) response.getHeader("Require")) != null && rh.hasValue("100rel"))
                {
                    this.startProvisionalTimer();
                }
                return;
            }
            else if (response.getStatusCode() < 200 || response.getStatusCode() > 299)
            {
                // Code smaller than or equal to 100 or
                // something other than 2xx
                return;
            }
            // Only a 2xx reaches this point, and it falls through to terminate at the end of the
            // method.
            Logger.log(this + " is closing transaction", 32);
        }
        else
        {
            // Not INVITE
            if (this.state != 2 && this.state != 3)
                return;

            // A non-INVITE transaction accepts responses only in states 2 and 3, and every
            // response it sends, provisional ones included, becomes lastResponse.
            this.lastResponse = response;
            this.sendViaTransport(response);
            // A provisional response moves the transaction to state 3 and leaves it open.
            if (response.getStatusCode() >= 100 && response.getStatusCode() <= 199)
            {
                // Switch automatically to proceeding
                this.state = 3;
                return;
            }
            else if (response.getStatusCode() < 200 || response.getStatusCode() > 699)
            {
                // Unallowed status code?
                return;
            }
            // Codes from 200 to 699 complete the transaction; codes outside 100 to 699 return
            // earlier and leave the state unchanged.
            this.state = 4; // completed

            // If the transport is not UDP, remove the transaction
            // immediately
            ViaHop via = ((ViaHeader) response.getHeader("Via")).getHop(0);

            // Over UDP, or when HANDLE_TCP_RETRANS is "YES", the transaction stays in state 4
            // until the ack timeout; on other transports it terminates at once.
            if ("YES".equals(Configuration.getProperty("HANDLE_TCP_RETRANS")) || "udp".equalsIgnoreCase(via.getTransport()))
            {
                // Start 32s timer that would remove this transaction
                this.scheduleAckTimeout();
                return;
            }
        }
        this.terminate();
    }

    /**
     * If sending fails, the transaction is terminated before the exception is rethrown to the
     * caller.
     */
    private void sendViaTransport(SipResponse response) throws SipEngineException
    {
        try
        {
            SipServerTransport.sendResponse(this.getInitialRequest().getCore(), this, response);
        }
        catch (SipEngineException e)
        {
            this.terminate();
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ericsson.research.sip.SipTransaction#terminate()
     */
    protected final void terminate() throws SipEngineException
    {
        if (this.retransmitTask != null)
            this.retransmitTask.cancel();
        if (this.finalTimeoutTask != null)
        {
            this.finalTimeoutTask.cancel();
        }
        if (this.ackTimeoutTask != null)
        {
            this.ackTimeoutTask.cancel();
        }
        if (this.provisionalTask != null)
        {
            this.provisionalTask.cancel();
        }
        // Removes this transaction's connection entry, so later sends no longer reuse that
        // connection.
        SipServerTransport.unregisterTransaction(this);
        this.state = 6; // terminated
        super.terminate();
    }

    protected final synchronized void receiveRequest(SipRequest request) throws SipEngineException
    {
        Logger.log(this + " received " + request.toShortString(), 32);
        // First take care of retransmitted ACKs
        if ("ACK".equals(request.getMethod()))
        {
            // Only an ACK for an INVITE in state 4 is consumed here; an ACK in any other state is
            // handed to the core below.
            if (this.state == 4 && this.isInvite())
            {
                if (this.retransmitTask != null)
                {
                    this.retransmitTask.cancel();
                }

                if (this.finalTimeoutTask != null)
                {
                    this.finalTimeoutTask.cancel();
                }

                ViaHop via = ((ViaHeader) request.getHeader("Via")).getHop(0);
                // Over UDP the transaction enters state 5 and waits T4 to absorb ACK
                // retransmissions; on other transports it terminates immediately.
                if ("udp".equalsIgnoreCase(via.getTransport()))
                {
                    this.state = 5; // confirmed
                    // Start 5s timer that would switch this transaction to
                    // terminated
                    this.scheduleAckTimeout();
                    return;
                }
                this.terminate();
                return;
            }
        }
        else if (this.state == 3 || this.state == 4)
        {
            // Retransmitted request, resend the last response
            this.sendViaTransport(this.lastResponse);
            return;
        }

        // Reached by a non-ACK request in state 2 or 5, or by an ACK that did not match above;
        // non-ACK requests in states 3 and 4 were answered with lastResponse instead.
        if (request.getCore() != null)
        {
            request.getCore().receive(request, this, null);
        }
    }

    public String toString()
    {
        return "SipServerTransaction (" + Integer.toHexString(this.hashCode()) + ")";
    }

    /**
     * Cancels the task but keeps the reference, so terminate may cancel it again.
     */
    public void stopProvisionalTimer()
    {
        if (this.provisionalTask != null)
        {
            this.provisionalTask.cancel();
        }
    }

    static SipResponse getLastResponse(SipServerTransaction out)
    {
        return out.lastResponse;
    }

    static void sendResponseNow(SipServerTransaction out, SipResponse response) throws SipEngineException
    {
        out.sendViaTransport(response);
    }

    /**
     * Sets trying100Sent to true and returns it.
     */
    static boolean markTrying100Sent(SipServerTransaction disc, boolean val)
    {
        return disc.trying100Sent = true;
    }

    /**
     * Stores the new interval and returns it, so the next scheduleRetransmit waits this long.
     */
    static long setRetransmitInterval(SipServerTransaction disc, long val)
    {
        return disc.retransmitInterval = val;
    }

    static long getRetransmitInterval(SipServerTransaction disc)
    {
        return disc.retransmitInterval;
    }
}
