/*
 * Delivers messages in order between this resource and each peer with a sliding-window protocol
 * carried in the WarpCSeq header. send buffers each message per destination and numbers it through
 * inorderSend. The incoming listener handles control frames: "A:" for cumulative acknowledgements,
 * "N:" for restart requests, and "F:" for session-opening firsts. For data frames it buffers
 * out-of-order arrivals and dispatches contiguous runs. A background ResendingTask shares the
 * per-peer ResourceSession map, resends expired unacknowledged entries and gives up with a 417
 * reply. The window and buffer setters only work before the first session exists.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageContext;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.resources.InorderResource;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.util.WarpLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class InorderResourceImpl extends ResourceImpl implements InorderResource
{
    /**
     * Polls every session's send buffer, resends entries whose timer has expired, and drops
     * entries once their retries are used up. One instance runs on the thread started by the
     * constructor.
     */
    class ResendingTask implements Runnable
    {
        private volatile boolean cancelled = false;
        private long    delay;
        
        public ResendingTask()
        {
            // Polls at a tenth of the resending delay, so with the default 5000 ms it checks every
            // 500 ms. A timeout is therefore noticed at most about 10% late.
            setDelay(InorderResourceImpl.this.getResendingDelay() / 10);
        }
        
        public void run()
        {
            // cancel only sets the flag and does not interrupt. The loop exits at its next check,
            // which can be up to one full poll interval later.
            while (!this.cancelled)
            {
                
                try
                {
                    Thread.sleep(this.delay);
                }
                catch (InterruptedException e)
                {
                    // An interrupt without cancellation just ends the sleep early and runs a
                    // normal scan.
                    if (this.cancelled)
                    {
                        break;
                    }
                }
                
                Iterator sessionsIt;
                synchronized (InorderResourceImpl.this.sessions)
                {
                    // Iterates over a copy, so sessions can be added or removed by other threads
                    // during the scan without disturbing the iteration.
                    sessionsIt = new ArrayList(InorderResourceImpl.this.sessions.values()).iterator();
                }
                while (sessionsIt.hasNext())
                {
                    ResourceSession session = (ResourceSession) sessionsIt.next();
                    
                    synchronized (session.sBuffer)
                    {
                        Iterator it = session.sBuffer.iterator();
                        while (it.hasNext())
                        {
                            BufferEntry entry = (BufferEntry) it.next();
                            long now = System.currentTimeMillis();
                            String cseq = Integer.toString(entry.cseq);
                            
                            // An expires of -1 marks an entry that was never sent, so it is never
                            // resent or killed here.
                            if (entry.expires > -1 && entry.expires < now)
                            {
                                
                                String to = entry.message.getTo().toString();
                                // Resends only while the sequence is still unacknowledged, i.e. in
                                // (sLastAckReceived, sLastFrameSent], and retries remain. Each
                                // resend restarts the full delay and uses up one retry.
                                if (within(entry.cseq, session.sLastAckReceived, session.sLastFrameSent) && entry.retries > 0)
                                {
                                    entry.expires = now + InorderResourceImpl.this.getResendingDelay();
                                    --entry.retries;
                                    try
                                    {
                                        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Resending {", cseq, "} to [", to, "]. ", new Integer(entry.retries), " more retries left");
                                        InorderResourceImpl.this.doSend(entry.message);
                                    }
                                    catch (WarpException e)
                                    {
                                        WarpLogger.log("API.inorder", Logger.Level.WARN, "Failed to resend {", cseq, "} to [", to, "] after a timeout");
                                        WarpLogger.log("API.inorder", Logger.Level.TRACE, e);
                                    }
                                }
                                else
                                {
                                    // Entries whose cseq was reset to -1 by a restart are left in
                                    // the buffer to be renumbered. Only numbered entries are
                                    // dropped.
                                    if (entry.cseq > -1)
                                    {
                                        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Killing {", cseq + "} to [", to, "]");
                                        it.remove();
                                        try
                                        {
                                            final String msg = "Message {" + cseq + "} was not delivered to [" + to + "] after allowed number of retries";
                                            // Tells the original sender, via a 417 status reply to
                                            // the dropped message, that delivery failed.
                                            Message answer = new StatusReplyMessage(entry.message, 417);
                                            answer.setData(msg.getBytes());
                                            InorderResourceImpl.this.doSend(answer);
                                        }
                                        catch (Exception e)
                                        {
                                            WarpLogger.log("API.inorder", Logger.Level.WARN, "Failed to send error response about {", cseq, "}");
                                            WarpLogger.log("API.inorder", Logger.Level.TRACE, e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        public void setDelay(long delay)
        {
            this.delay = delay;
        }
        
        public void cancel()
        {
            this.cancelled = true;
        }
        
    }
    
    /**
     * Per-peer state. The s-fields track what this side sent to the peer; the r-fields track what
     * it received from the peer. The same session object, keyed by the peer URI, serves both
     * directions.
     */
    class ResourceSession
    {
        /**
         * Holds BufferEntry objects in send order, both unacknowledged and not-yet-numbered. Its
         * monitor also guards the s-fields and is what blocked senders wait on.
         */
        List                sBuffer           = Collections.synchronizedList(new ArrayList());
        /**
         * -1 means no session yet, so the next inorderSend starts a new one with an "F:" frame.
         */
        int                 sLastAckReceived  = -1;
        int                 sLastFrameSent    = -1;
        /**
         * Stays at 1 until the first ACK, so only the first frame is outstanding while a session
         * is being set up. After that it becomes the configured sender window.
         */
        int                 sWindowSize       = 1;
        
        /**
         * Maps a received sequence number to its MessageContext until all earlier numbers have
         * arrived.
         */
        Map                 rBuffer           = Collections.synchronizedMap(new HashMap());
        int                 rLastFrameReceived = -1;
        int                 rLargestAcceptableFrame = -1;
        /**
         * The sequence number of the last "F:" frame accepted, used to tell a repeated first frame
         * from a new session.
         */
        int                 rLastFirst        = -1;
    }
    
    /**
     * A buffered outgoing message. cseq stays -1 until it is numbered and sent, expires is the
     * resend deadline, and retries counts the resends still allowed.
     */
    class BufferEntry
    {
        private Message message;
        int              cseq    = -1;
        long             expires = -1;
        int             retries = -1;
        
        public BufferEntry(Message msg)
        {
            this.message = msg;
        }
        
        public Message getMessage()
        {
            return this.message;
        }
    }
    
    /**
     * Sequence numbers wrap within 0..99999; add, subtract and within all work modulo this value.
     */
    private static final int      MAX_SEQUENCE_NUMBER_PLUS_ONE = 100000;
    
    private int                   senderBufferSize             = 1000;
    private int                   senderWindowSize             = 10;
    private long                  resendingDelay               = 5000;
    private int                   resendingRetries             = 20;
    
    private int                   receiverWindowSize           = 10;
    
    private boolean               blockingOnFullSenderBuffer   = false;
    
    private final Map             sessions                     = Collections.synchronizedMap(new HashMap());
    private ResendingTask         task                         = new ResendingTask();
    
    @Override
    public void notifyResourceRemoved()
    {
        this.task.cancel();
    }
    
    public int getSenderBufferSize()
    {
        return this.senderBufferSize;
    }
    
    /**
     * Sessions capture sizes on first use, so all size setters throw once any session exists.
     * Sessions are created by the first send or receive.
     */
    public void setSenderBufferSize(int sendBufferSize)
    {
        if (!this.sessions.isEmpty())
            throw new IllegalStateException("Cannot change send buffer size");
        if (sendBufferSize <= 0)
            throw new IllegalArgumentException("Send buffer size must be a natural number");
        this.senderBufferSize = sendBufferSize;
        
        // Re-applies the window setter so the window is clamped to the new buffer size. Example:
        // buffer 5 with window 10 leaves the window at 5.
        this.setSenderWindowSize(this.getSenderWindowSize());
    }
    
    public int getSenderWindowSize()
    {
        return this.senderWindowSize;
    }
    
    public void setSenderWindowSize(int sendingWindowSize)
    {
        if (!this.sessions.isEmpty())
            throw new IllegalStateException("Cannot change sender window size");
        if (sendingWindowSize <= 0)
            throw new IllegalArgumentException("Sender window size must be a natural number");
        if (sendingWindowSize > this.getSenderBufferSize())
            this.senderWindowSize = this.getSenderBufferSize();
        else
            this.senderWindowSize = sendingWindowSize;
    }
    
    public int getReceiverWindowSize()
    {
        return this.receiverWindowSize;
    }
    
    public void setReceiverWindowSize(int receivingWindowSize)
    {
        if (!this.sessions.isEmpty())
            throw new IllegalStateException("Cannot change receiver window size");
        if (receivingWindowSize <= 0)
            throw new IllegalArgumentException("Receiver window size must be a natural number");
        this.receiverWindowSize = receivingWindowSize;
    }
    
    public long getResendingDelay()
    {
        return this.resendingDelay;
    }
    
    /**
     * Unlike the size setters, this can change at any time, and it also retunes the polling
     * interval of the running task.
     */
    public void setResendingDelay(long resendingDelay)
    {
        this.resendingDelay = resendingDelay;
        this.task.setDelay(resendingDelay / 10);
    }
    
    public int getResendingRetries()
    {
        return this.resendingRetries;
    }
    
    public void setResendingRetries(int resendingRetries)
    {
        this.resendingRetries = resendingRetries;
    }
    
    public int getWeight()
    {
        return MessageListener.IncomingWeights.RESOURCE_INORDER;
    }
    
    /**
     * Creates the session on first lookup; holding the map's lock makes the check and the insert a
     * single step.
     */
    protected ResourceSession getSession(WarpURI address)
    {
        synchronized (this.sessions)
        {
            ResourceSession session = (ResourceSession) this.sessions.get(address);
            if (session == null)
            {
                session = new ResourceSession();
                this.sessions.put(address, session);
            }
            
            return session;
        }
    }
    
    /**
     * Example: add(99999, 1) gives 0.
     */
    protected int add(int s1, int s2)
    {
        return (s1 + s2) % MAX_SEQUENCE_NUMBER_PLUS_ONE;
    }
    
    /**
     * Wraps negative differences; example: subtract(2, 99998) = 2 - 99998 + 100000 = 4.
     */
    protected int subtract(int s1, int s2)
    {
        return s1 - s2 + (s1 >= s2 ? 0 : MAX_SEQUENCE_NUMBER_PLUS_ONE);
    }
    
    /**
     * Tests membership in the half-open interval (start, end] on the sequence circle. A negative
     * bound means the state is unset, and the answer is then always false.
     */
    protected boolean within(int sequence, int start, int end)
    {
        if (start < 0 || end < 0)
            return false;
        if (end > start)
            // E.g., 0 < start=1 < sequence=2 <= end=3 < MAX
            return start < sequence && sequence <= end;
        else if (end < start)
            // E.g., 0 <= sequence=0 <= end=1 < start=8 < MAX
            return (sequence >= 0 && sequence <= end) || (sequence > start && sequence < MAX_SEQUENCE_NUMBER_PLUS_ONE);
        // end == start: empty interval
        return false;
    }
    
    /**
     * Buffers the message for its destination and sends it at once if the window allows. Otherwise
     * it waits in the buffer with cseq -1 until an ACK frees room.
     */
    @Override
    public void send(Message message) throws WarpException
    {
        this.checkMessageBeingSent(message);
        
        ResourceSession session = this.getSession(message.getTo());
        synchronized (session.sBuffer)
        {
            // When blocking is enabled, wait releases the buffer lock until the ACK handler calls
            // notifyAll. The loop re-checks the size after each wake-up.
            while (session.sBuffer.size() >= this.getSenderBufferSize())
            {
                if (this.isBlockingOnFullSenderBuffer())
                {
                    try
                    {
                        session.sBuffer.wait();
                    }
                    catch (InterruptedException e)
                    {
                        throw new WarpException(e);
                    }
                }
                else
                    throw new WarpException("Maximum size of the send buffer is exceeded");
            }
            
            BufferEntry entry = new BufferEntry(message);
            session.sBuffer.add(entry);
            
            // The boolean result is ignored here, because an entry that did not fit stays buffered
            // with cseq -1.
            this.inorderSend(entry, session);
        }
    }
    
    /**
     * Assigns the next sequence number and sends the entry, or returns false without touching it
     * when the window is full. Callers must hold the session's sBuffer lock.
     */
    protected boolean inorderSend(BufferEntry entry, ResourceSession session) throws WarpException
    {
        // With no acknowledgement yet, this frame opens the session. It reuses sLastFrameSent if
        // one was already set, for example after a restart, rather than advancing it.
        boolean first = (session.sLastAckReceived == -1);
        if (first)
        {
            // Init some stuff
            if (session.sLastFrameSent == -1)
                session.sLastFrameSent = new Random(System.currentTimeMillis()).nextInt(MAX_SEQUENCE_NUMBER_PLUS_ONE);
            // Sets the acknowledged mark one below the first number, so within(first, ack, sent)
            // holds for the first frame.
            session.sLastAckReceived = this.subtract(session.sLastFrameSent, 1);
        }
        else
        {
            // Example: with window 10, ack 50 and sent 60, the difference is 10, so the entry is
            // not sent.
            if (this.subtract(session.sLastFrameSent, session.sLastAckReceived) >= session.sWindowSize)
                return false;
            else
                session.sLastFrameSent = this.add(session.sLastFrameSent, 1);
        }
        
        Message msg = entry.getMessage();
        // An "F:" prefix lets the receiver reset its state to this number; later frames carry the
        // bare number.
        msg.setHeader(HeaderName.WarpCSeq, (first ? "F:" : "") + session.sLastFrameSent);
        entry.cseq = session.sLastFrameSent;
        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Sending {", Integer.toString(session.sLastFrameSent), "} to [", msg.getTo(), "]");
        entry.expires = System.currentTimeMillis() + this.getResendingDelay();
        // The initial send counts as one attempt, so the default of 20 allows one send plus 19
        // resends.
        entry.retries = this.getResendingRetries() - 1;
        this.doSend(msg);
        
        return true;
    }
    
    /**
     * Sends a control frame (an "A:" or "N:" value in WarpCSeq) from this resource to the peer. A
     * send failure is printed and otherwise ignored.
     */
    protected void answer(WarpURI from, WarpURI to, String msg)
    {
        try
        {
            Message ack = new Message("POST", to);
            ack.setFrom(from);
            ack.setHeader(HeaderName.WarpCSeq, msg);
            WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Answering {", msg, "} to [", to, "]");
            this.doSend(ack);
        }
        catch (WarpException e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Registers the protocol handler as an incoming listener and starts the resend thread. That
     * thread runs until notifyResourceRemoved cancels the task.
     */
    public InorderResourceImpl(ResourceInternal source)
    {
        super(source);
        
        this.addIncomingMessageListener(new AbstractMessageListener() {
            
            @Override
            public int getWeight()
            {
                return InorderResourceImpl.this.getWeight();
            }
            
            @Override
            public boolean receiveMessage(Message msg, Resource resource, Map ctx)
            {
                
                if (!resource.equals(InorderResourceImpl.this))
                    WarpLogger.log("API.inorder", Logger.Level.WARN, "Inorder resource at [", InorderResourceImpl.this.getURI(), "] received message aimed at resource ", resource.getURI(), ". The dispatcher is smoking");
                WarpLogger.log("API.inorder", Logger.Level.TRACE, "Dispatching to [", msg.getTo().getResource(), "]");
                
                // A 404 from a peer that has a session discards that session and returns false.
                // Later traffic to that peer will start over with a fresh session.
                if (msg.getStatusCode() == 404)
                {
                    WarpURI from = msg.getFrom();
                    if (from != null)
                    {
                        if (InorderResourceImpl.this.sessions.remove(from) != null)
                        {
                            WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Removed session [", from, "], remote resource returned 404");
                            return false;
                        }
                    }
                }

                String sCSeq = msg.getHeader(HeaderName.WarpCSeq);
                // The sequence header is removed before any handling, whether or not the frame is
                // valid.
                msg.removeHeader(HeaderName.WarpCSeq);
                if (sCSeq != null)
                {
                    WarpURI from = msg.getFrom();
                    if (from != null)
                    {
                        ResourceSession session = InorderResourceImpl.this.getSession(from);
                        // Some error checking
                        int cseq = 0;
                        try
                        {
                            // Takes the number after the last colon, so "A:57" and a bare "57"
                            // both give 57. Non-numeric text ends in the NumberFormatException
                            // handler below.
                            cseq = Integer.valueOf(sCSeq.substring(sCSeq.lastIndexOf(":") + 1));
                            
                            WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Received {", sCSeq, "} from [", from, "]");
                            
                            // The peer has no receive state and asks for a restart. This is
                            // accepted only if the number is one this side sent and has not yet
                            // seen acknowledged.
                            if (sCSeq.contains("N:")) // Receiver wants all messages after this one
                            {
                                synchronized (session.sBuffer)
                                {
                                    if (InorderResourceImpl.this.within(cseq, session.sLastAckReceived, session.sLastFrameSent))
                                    {
                                        // Moves the numbering a receiver-window's length ahead and
                                        // clears the ACK mark. The next inorderSend then opens a
                                        // new session with "F:" at that number.
                                        session.sLastFrameSent = InorderResourceImpl.this.add(session.sLastFrameSent, InorderResourceImpl.this.getReceiverWindowSize());
                                        session.sLastAckReceived = -1;
                                        session.sWindowSize = 1;
                                        try
                                        {
                                            for (int i = 0; i < session.sBuffer.size(); ++i)
                                            {
                                                BufferEntry entry = (BufferEntry) session.sBuffer.get(i);
                                                // The first entry goes out as the new first frame,
                                                // and the rest fail because the window is 1.
                                                // Previously sent entries get cseq -1 so they are
                                                // renumbered after the next ACK. The loop stops at
                                                // the first entry that was never numbered.
                                                if (!InorderResourceImpl.this.inorderSend(entry, session))
                                                {
                                                    if (entry.cseq == -1)
                                                        break;
                                                    else
                                                        // This message was marked as "sent" by reducing the window size
                                                        // reset it 
                                                        entry.cseq = -1;
                                                }
                                            }
                                        }
                                        catch (WarpException e)
                                        {
                                            WarpLogger.log("API.inorder", Logger.Level.WARN, "Failed to resend after NACK", e);
                                        }
                                    }
                                    else
                                    {
                                        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Skipped {", sCSeq, "} from [", from, "], expected interval is (", Integer.toString(session.sLastAckReceived), ",", Integer.toString(session.sLastFrameSent), "]");
                                    }
                                    
                                }
                                return true;
                            }
                            else if (sCSeq.contains("A:")) // Receiver has received all messages until this one
                            {
                                synchronized (session.sBuffer)
                                {
                                    // Cumulative ACK: every frame up to cseq arrived. It is
                                    // accepted only if cseq is in (sLastAckReceived,
                                    // sLastFrameSent]; stale or duplicate ACKs are logged and
                                    // ignored.
                                    if (InorderResourceImpl.this.within(cseq, session.sLastAckReceived, session.sLastFrameSent))
                                    {
                                        // Shift the sending window on ACK
                                        session.sLastAckReceived = cseq;
                                        session.sWindowSize = InorderResourceImpl.this.getSenderWindowSize();
                                        try
                                        {
                                            // Remove acknowledged messages ie (A - windowSize, A]
                                            while (session.sBuffer.size() > 0)
                                            {
                                                BufferEntry entry = (BufferEntry) session.sBuffer.get(0);
                                                // Drops entries from the head whose cseq lies in (A
                                                // - window, A]. Example: window 10 and A 57 remove
                                                // the leading entries numbered 48..57 and stop at
                                                // the first entry outside that range.
                                                if (!InorderResourceImpl.this.within(entry.cseq, InorderResourceImpl.this.subtract(session.sLastAckReceived, session.sWindowSize), session.sLastAckReceived))
                                                    break;
                                                session.sBuffer.remove(0);
                                            }
                                            
                                            // Send unsent messages until the sending window is full
                                            for (int i = 0; i < session.sBuffer.size(); ++i)
                                            {
                                                BufferEntry entry = (BufferEntry) session.sBuffer.get(i);
                                                if (entry.cseq == -1)
                                                {
                                                    // Numbers and sends waiting entries in buffer order
                                                    // until inorderSend reports a full window.
                                                    if (!InorderResourceImpl.this.inorderSend(entry, session))
                                                        break;
                                                }
                                            }
                                            
                                            // Wake up senders blocked on a full buffer
                                            if (InorderResourceImpl.this.blockingOnFullSenderBuffer && session.sBuffer.size() < InorderResourceImpl.this.getSenderBufferSize())
                                                session.sBuffer.notifyAll();
                                            
                                            return true;
                                        }
                                        catch (WarpException e)
                                        {
                                            WarpLogger.log("API.inorder", Logger.Level.WARN, "Failed to send after ACK", e);
                                        }
                                    }
                                    else
                                    {
                                        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Skipped {", sCSeq, "} from [", from, "], expected interval is (", Integer.toString(session.sLastAckReceived), ",", Integer.toString(session.sLastFrameSent), "]");
                                    }
                                    
                                }
                                return true;
                            }
                            
                            // Will fall through if the message is inorder or early
                            
                            synchronized (session.rBuffer)
                            {
                                WarpURI to = msg.getTo();
                                
                                // A first frame resets receive state unless it repeats the current
                                // session's first number. A repeat falls through to the window
                                // check below, which usually just re-acknowledges it.
                                if (sCSeq.contains("F:"))
                                {
                                	// this is a "first" message
                                    
                                    if (session.rLastFrameReceived == -1 || cseq != session.rLastFirst)
                                    {
                                    	// No session yet, or a new first message: start over
                                    	
                                        session.rLastFirst = cseq;

                                        // Reset data
                                        session.rLastFrameReceived = InorderResourceImpl.this.subtract(cseq, 1);
                                        // Opens the receive window as (cseq - 1, cseq - 1 +
                                        // receiverWindowSize], which includes the first frame
                                        // itself.
                                        session.rLargestAcceptableFrame = InorderResourceImpl.this.add(session.rLastFrameReceived, InorderResourceImpl.this.getReceiverWindowSize());
                                        session.rBuffer.clear();
                                    }
                                    else
                                    {
                                    	// Same first message again while the session is established


                                        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Skipped {", sCSeq, "} from [", from, "], suspected duplicate first");
                                    }
                                }
                                else if (session.rLastFrameReceived == -1)
                                {
                                    // Establish / re-establish the session
                                    InorderResourceImpl.this.answer(to, from, "N:" + cseq);
                                    return true;
                                }
                                
                                // Accepts only numbers in (rLastFrameReceived,
                                // rLargestAcceptableFrame]; anything else is treated as a
                                // duplicate or as too early.
                                if (InorderResourceImpl.this.within(cseq, session.rLastFrameReceived, session.rLargestAcceptableFrame))
                                {
                                    WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Accepted {", Integer.toString(cseq), "} from [", from, "], fits in (", Integer.toString(session.rLastFrameReceived), ",", Integer.toString(session.rLargestAcceptableFrame), "]");
                                    
                                    MessageContext context = (MessageContext) ctx.get("MESSAGE_CONTEXT_KEY");
                                    // Buffers the context stored under "MESSAGE_CONTEXT_KEY", so
                                    // an early frame waits here until the gap before it is filled.
                                    session.rBuffer.put(cseq, context);
                                    
                                    // Finds the end of the contiguous run. Example: last received
                                    // 10 with 11, 12 and 14 buffered: the walk stops at 13 and
                                    // steps back to 12, so the ACK is 12. If only 12 is buffered,
                                    // the ACK stays 10.
                                    int next = InorderResourceImpl.this.add(session.rLastFrameReceived, 1);
                                    int last = next;
                                    while (session.rBuffer.containsKey(last))
                                        last = InorderResourceImpl.this.add(last, 1);
                                    last = InorderResourceImpl.this.subtract(last, 1);
                                    session.rLastFrameReceived = last;
                                    session.rLargestAcceptableFrame = InorderResourceImpl.this.add(session.rLastFrameReceived, InorderResourceImpl.this.getReceiverWindowSize());
                                    
                                    // The ACK is sent before dispatching, and repeats the previous
                                    // value when a gap remains.
                                    InorderResourceImpl.this.answer(to, from, "A:" + last);
                                    
                                    // Dispatches buffered contexts in sequence order, removing
                                    // each one, until it reaches the first missing number.
                                    while (session.rBuffer.containsKey(next))
                                    {
                                        context = (MessageContext) session.rBuffer.remove(next);
                                        WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Handling {", Integer.toString(next), "} from [", from, "]");
                                        ResourceDispatcher.dispatch(context);
                                        
                                        next = InorderResourceImpl.this.add(next, 1);
                                    }
                                }
                                else
                                {
                                    WarpLogger.log("API.inorder", Logger.Level.DEBUG, "Skipped {", Integer.toString(cseq), "} from [", from, "], expected interval is (", Integer.toString(session.rLastFrameReceived), ",", Integer.toString(session.rLargestAcceptableFrame), "]");
                                    
                                    // Re-acknowledges the last in-order frame, so a sender whose
                                    // ACK was lost can move its window forward.
                                    InorderResourceImpl.this.answer(to, from, "A:" + session.rLastFrameReceived);
                                }
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // A malformed sequence number is logged, and the listener returns
                            // false without dispatching.
                            WarpLogger.log(Logger.Level.WARN, "Skipped malformed header \"", HeaderName.WarpCSeq, ": ", sCSeq, "\"");
                            return false;
                        }
                        
                        return true;
                    }
                    else
                    {
                        WarpLogger.log(Logger.Level.WARN, "Skipped message without ", HeaderName.From, " header");
                    }
                }
                return false;
            }
        });
        // Starts the resend thread from the constructor; each instance gets its own thread.
        new Thread(this.task).start();
    }
    
    /**
     * When enabled, send waits for buffer space instead of throwing once the per-destination
     * buffer holds senderBufferSize entries.
     */
    public void setBlockingOnFullSenderBuffer(boolean blocking)
    {
        this.blockingOnFullSenderBuffer = blocking;
    }
    
    public boolean isBlockingOnFullSenderBuffer()
    {
        return this.blockingOnFullSenderBuffer;
    }
    
}

// * Sender sends and flags packets it sends as sn
// * Receiver acks cseq := sn if received at time
// * Sender detects which packets were not received and resends them
