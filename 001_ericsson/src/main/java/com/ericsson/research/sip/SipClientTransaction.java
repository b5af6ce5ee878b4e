/*
 * Runs the client side of a SIP transaction. The constructor registers the transaction in the
 * shared transaction table, reserves a TCP/TLS connection for a REGISTER where needed, sends the
 * request and then arms timers on one shared Timer thread. SipClientTransport.receiveResponse
 * passes each matching response to handleResponse. handleResponse moves the numeric state, sends
 * an ACK for a failed INVITE, keeps or releases reservations and forwards accepted responses to
 * the core. Reaching state 6 calls terminate, which cancels all three timers before calling the
 * base class terminate.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.header.ExpiresHeader;
import com.ericsson.research.sip.header.ViaHeader;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The state, branch and request come from SipTransaction; this class adds the destination, the
 * timer tasks with their locks, and the reservation bookkeeping.
 */
public class SipClientTransaction extends SipTransaction
{
    /**
     * Timer A/E retransmit task
     */
    protected TimerTask         retransmitTimerAE;
    /**
     * Each timer task field has its own lock so that a clear method cancels and nulls it in one
     * step; getTimerAELock gives this lock to other classes in the package.
     */
    private Object              timerAELock       = new Object();

    /**
     * Timer B/F timeout task
     */
    protected TimerTask         timeoutTimerBF;
    private Object              timerBFLock       = new Object();

    /**
     * Timer D/K wait task
     */
    protected TimerTask         waitTimerDK;
    private Object              timerDKLock       = new Object();

    private String              remoteHost;
    private int                 remotePort;
    private String              transport;
    /**
     * Delay before timer A/E fires; it starts at T1 = 500 ms and can be changed through
     * setRetransmitInterval before the next scheduling.
     */
    private long                retransmitInterval = SipConstants.T1;

    /**
     * One timer thread shared by all client transactions for timers A/E, B/F and D/K.
     */
    private static final Timer  sharedTimer       = new Timer();

    /**
     * Shared by every client transaction and keyed by the From header text plus destination, such
     * as "<from>[host:5060;tcp]"; an entry means a REGISTER holds a reservation on that
     * connection, and its value is that REGISTER request.
     */
    private static Hashtable    reservations      = new Hashtable();
    /**
     * 0 means no reservation work, 1 means this REGISTER took a reservation, and 2 means this
     * REGISTER has Expires 0 and releases an existing reservation on a 200.
     */
    private int                 reservationState  = 0;
    private String              reservationKey;
    
    /*
     * Class constructor
     */
    protected SipClientTransaction(SipRequest request, String ipAddress, int port, String transport) throws SipEngineException
    {
        // The port is not checked, so any int is passed on to the connection lookup.
        if (request == null || ipAddress == null || transport == null)
            throw new IllegalArgumentException();
        
        initMessage(request);

        // store the destination for ACKs and reservation release
        this.remoteHost = ipAddress;
        this.remotePort = port;
        this.transport = transport;

        // states: 1 calling, 2 trying, 3 proceeding, 4 completed, 6 terminated
        if (isInvite())
            state = 1;
        else
            state = 2;

        ViaHeader via;
        // A CANCEL reuses the branch of its topmost Via hop so that it carries the same branch as
        // the request it cancels; every other request gets a fresh branch.
        if ((via = (ViaHeader)request.getHeader(SipConstants.SIP_HEADER_VIA)) != null && SipConstants.SIP_METHOD_CANCEL.equals(request.getMethod())) 
        {
            this.branch = via.getHop(0).getParameter("branch");
        }
        else 
        {
            this.createBranch(request);
        }

        // The transaction is registered before sending so that a response arriving quickly can
        // already be matched to it.
        SipTransaction.transactions.put(SipTransaction.getTransactionId(request, true),this);

        Logger.log(this+" is sending "+request.toShortString()+" to "+transport+"//"+ipAddress+":"+port,32);

        // Only a REGISTER over tcp or tls takes part in reservations, and the transport must match
        // the lower-case constants exactly because equals is used.
        if ((SipConstants.TRANSPORT_TCP.equals(transport) || SipConstants.TRANSPORT_TLS.equals(transport)) &&
                SipConstants.SIP_METHOD_REGISTER.equals(request.getMethod()))
        {
            reservationKey = request.getHeader(SipConstants.SIP_HEADER_FROM).toString() + "[" + ipAddress + ":" + port + ";" + transport + "]";
            
            ExpiresHeader eh;
            // The Expires header is read here without a null check, so a reliable REGISTER is
            // expected to carry one.
            long expires = (eh = (ExpiresHeader)request.getHeader(SipConstants.SIP_HEADER_EXPIRES)).getExpires();
            
            if (expires != 0)
            {
                // Only the first REGISTER for a key raises the reservation count; a refresh finds
                // the entry and leaves reservationState at 0, so it releases nothing later.
                if (reservations.get(reservationKey) == null)
                {
                    Logger.log("Reserve "+reservationKey, 16);
                    // A failure to get the connection is swallowed; no map entry is stored and
                    // reservationState stays 0.
                    try {SipIPConnection.getConnection(getRequest().getCore(),ipAddress,port,transport).increaseReservationCount(); reservations.put(reservationKey,getRequest()); this.reservationState = 1;} catch (SipEngineException ee) {};
                }
            }
            else
            {
                // Expires 0 marks a de-registration: nothing is reserved now, and the existing
                // entry is released when a 200 arrives.
                this.reservationState = 2;
            }
        }

        // If sending throws, the finally block removes the table entry and gives back any
        // reservation just taken; the exception still propagates, so no timer is started.
        boolean sent = false;
        try {
            SipClientTransport.sendRequest(getRequest().getCore(), request, ipAddress, port, transport);
            sent = true;
        } finally {
            if (!sent) {
                SipTransaction.transactions.remove(SipTransaction.getTransactionId(request, true));
                if (reservationState == 1) {
                    reservationState = 0;
                    reservations.remove(reservationKey);
                    Logger.log("Release "+reservationKey, 16);
                    SipClientTransport.releaseReservation(getRequest().getCore(), remoteHost, remotePort, transport);
                }
            }
        }

        // start timer A or E for UDP
        if (SipConstants.TRANSPORT_UDP.equals(transport))
            startTimerAE();

        // start the timer B or F
        setTimerBorF();
    }

    /**
     * Start the timer A or E for retransmission
     */
    protected final void startTimerAE()
    {
        Logger.log("setTimerAorE",32);

        // A new task is made on each call because a TimerTask cannot be scheduled twice; an
        // IllegalStateException from schedule, such as for a cancelled timer, is only printed.
        retransmitTimerAE = new ClientRetransmitTask(this);

        try {
            // All timers run on the shared timer thread; first retransmit after retransmitInterval, T1
            // = 500 ms.
            sharedTimer.schedule(retransmitTimerAE,retransmitInterval);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setTimerBorF()
    {
        Logger.log("setTimerBorF",32);

        // under the lock that clearTimerBF takes, as a fast final response clears the timer
        synchronized (timerBFLock) {
        timeoutTimerBF = new ClientTimeoutTask(this);

        try {
            // Timer B or F fires after 64 * T1 = 64 * 500 = 32000 ms, whatever the transport.
            sharedTimer.schedule(timeoutTimerBF,SipConstants.T1 * 64);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        }
    }

    private void startTimerDK()
    {
        Logger.log("setTimerDorK",32);

        waitTimerDK = new ClientWaitTask(this);

        try {
            // Timer D waits 64 * T1 = 32000 ms for an INVITE; timer K waits T4 = 5000 ms for any
            // other method.
            sharedTimer.schedule(waitTimerDK,isInvite()?SipConstants.T1*64:SipConstants.T4);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each clear method cancels only a task that is present and then nulls the field, so calling
     * it again, as terminate does, has no effect.
     */
    private void clearTimerAE()
    {
        synchronized (timerAELock) {
            if (retransmitTimerAE != null) {
                Logger.log("Clearing timer AorE++++++++++++++++++++++++++++++++++",32);
                retransmitTimerAE.cancel();
                retransmitTimerAE = null;
            }
        }
    }

    private void clearTimerBF()
    {
        synchronized (timerBFLock) {
            if (timeoutTimerBF != null) {
                Logger.log("Clearing timer BorF",32);
                timeoutTimerBF.cancel();
                timeoutTimerBF = null;
            }
        }
    }

    private void clearTimerDK()
    {
        synchronized (timerDKLock) {
            if (waitTimerDK != null) {
                Logger.log("Clearing timer DorK",32);
                waitTimerDK.cancel();
                waitTimerDK = null;
            }
        }
    }

    protected final void handleResponse(SipResponse response) throws SipEngineException
    {
        if (response == null)
            throw new IllegalArgumentException();

        // A terminated transaction drops late responses without passing them to the core.
        if (state == 6)
            return;

        // Links the response to the request that this transaction sent.
        response.setRequest(getRequest());

        Logger.log(this+" received "+response.toShortString(), 32);

        int statusCode = response.getStatusCode();

        if (isInvite()) {

            // The first response of any kind stops INVITE retransmission and the timeout; in state
            // 3 both are already cleared.
            if (state == 1) {
                // stop timer A and B
                clearTimerAE();
                clearTimerBF();
            }

            // A 1xx moves calling or proceeding to 3; a 2xx ends the INVITE transaction at once in
            // state 6, and no ACK is sent here for it.
            if ((state == 1 || state == 3) && statusCode >= 100 && statusCode <= 299) {
                if (statusCode >= 100 && statusCode <= 199)
                    state = 3;
                else
                    state = 6;
            }

            // Example: a 486 in state 3 over UDP clears timer D, sends an ACK built from the
            // response, restarts D at 32000 ms and sets state 4 before the core is told; a
            // retransmitted 486 in state 4 gets the ACK again and restarts D, but returns before
            // reaching the core.
            if ((state == 1 || state == 3 || state == 4) && statusCode >= 300 && statusCode <= 699) {
                // stop D timer if eventually running
                clearTimerDK();
                SipClientTransport.sendRequest(getRequest().getCore(), response.createAck(), remoteHost, remotePort, transport);
                if (SipConstants.TRANSPORT_UDP.equals(transport)) {
                    startTimerDK();
                    if (state == 4)
                        return;
                    state = 4;
                } else {
                    state = 6;
                }
            }
        } else {
            if (state == 4) {
                // Ignore retransmission
                Logger.log("Retransmission message received, ignored",32);
                return;
            }

            if ((state == 2 || state == 3) && statusCode >= 100 && statusCode <= 199)
                state = 3;

            if ((state == 2 || state == 3) && statusCode >= 200 && statusCode <= 699) {
                if (reservationState == 1)
                {
                    // A failed REGISTER gives back the reservation it took; a 2xx keeps it in
                    // place after this transaction ends.
                    if (statusCode >= 300)
                    {
                        Logger.log("Release "+reservationKey, 16);
                        SipClientTransport.releaseReservation(getRequest().getCore(), remoteHost, remotePort, transport);
                        reservations.remove(reservationKey);
                    }
                }
                else if (reservationState == 2)
                {
                    // A successful de-registration releases the reservation stored under the same
                    // key, if there is one.
                    if (statusCode == 200)
                    {
                        if (reservations.get(reservationKey) != null)
                        {
                            reservations.remove(reservationKey);
                            Logger.log("Release "+reservationKey, 16);
                            SipClientTransport.releaseReservation(getRequest().getCore(), remoteHost, remotePort, transport);
                        }
                    }
                    else
                    {
                        reservationState = 0; // if state is something other than 200, reset the de-registration flag
                    }
                }
                // stop timers E and F
                clearTimerAE();
                clearTimerBF();

                // Over UDP the transaction waits in state 4 while timer K absorbs retransmissions;
                // other transports end the transaction at once.
                if (SipConstants.TRANSPORT_UDP.equalsIgnoreCase(transport)) {
                    startTimerDK();
                    state = 4;
                } else {
                    state = 6;
                }
            }
        }

        // Provisional and first final responses reach the core here together with this
        // transaction.
        if (getRequest() != null && getRequest().getCore() != null)
        {
            getRequest().getCore().receive(response,this,null);
        }

        // terminate runs only after the core has seen the final response.
        if (state == 6)
            terminate();
    }

    /**
     * It can be called in any state, because the clear methods skip timers that are not running.
     */
    protected final void terminate() throws SipEngineException
    {
        clearTimerAE();
        clearTimerBF();
        clearTimerDK();

        state = 6;

        // A de-registration that has not received a non-200 final response still has flag 2 and
        // reports its end to the connection.
        if (reservationState == 2)
        {
            SipIPConnection.transactionTerminated(remoteHost, remotePort, transport);
        }

        super.terminate();
    }

    /**
     * These package-visible accessors give other classes the lock objects, destination and
     * retransmit interval of a transaction.
     */
    static Object getTimerAELock(SipClientTransaction t)
    {
        return t.timerAELock;
    }

    static Object getTimerBFLock(SipClientTransaction t)
    {
        return t.timerBFLock;
    }

    static Object getTimerDKLock(SipClientTransaction t)
    {
        return t.timerDKLock;
    }

    static String getRemoteHost(SipClientTransaction t)
    {
        return t.remoteHost;
    }

    static int getRemotePort(SipClientTransaction t)
    {
        return t.remotePort;
    }

    static String getTransport(SipClientTransaction t)
    {
        return t.transport;
    }

    static long getRetransmitInterval(SipClientTransaction t)
    {
        return t.retransmitInterval;
    }

    /**
     * Stores the new interval and returns it; startTimerAE uses the value as the delay of the next
     * retransmission it schedules.
     */
    static long setRetransmitInterval(SipClientTransaction t, long interval)
    {
        return t.retransmitInterval = interval;
    }

    /**
     * The hash code in hex gives each transaction a distinct tag in the log lines built with this
     * string.
     */
    public String toString()
    {
        return "SipClientTransaction (" + Integer.toHexString(hashCode()) + ")";
    }

}
