/*
 * Base of the client and server transactions: the request, the state and the branch, and one table
 * of all transactions keyed by top Via branch, CSeq method and side (client or server).
 */
package com.ericsson.research.sip;

import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.util.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses add themselves to the shared table, and terminate removes them again.
 */
public abstract class SipTransaction
{
    /**
     * Static and shared by all cores; the keys are strings built by key, and the values are the
     * transactions.
     */
    protected static final Hashtable transactions = new Hashtable();

    protected int                    state;

    protected String                 branch;

    private SipRequest               request;

    /**
     * initMessage and setInitialRequest set the same field, and getRequest and getInitialRequest
     * both return it.
     */
    protected final void initMessage(SipRequest request)
    {
        this.request = request;
    }

    protected final void setInitialRequest(SipRequest request)
    {
        this.request = request;
    }

    public SipRequest getRequest()
    {
        return this.request;
    }

    public SipRequest getInitialRequest()
    {
        return this.request;
    }

    protected final boolean isInvite()
    {
        // Requires the request to be set.
        return "INVITE".equals(this.request.getMethod());
    }

    /** Gives the request a new Via with a fresh branch. */
    protected final void createBranch(SipRequest request)
    {
        // The fresh branch, which starts with the magic cookie, is what makes this transaction's
        // messages produce their own key.
        this.branch = SipConstants.BRANCH_MAGIC_COOKIE + Utils.generateTag();
        request.setHeader(new ViaHeader(this.branch));
    }

    protected void terminate() throws SipEngineException
    {
        // Removes every key mapped to this transaction, so a transaction registered under several
        // keys leaves none behind.
        Enumeration e = transactions.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            if (transactions.get(key) == this)
                transactions.remove(key);
        }
    }

    private static String key(SipMessage message, String method, boolean client)
    {
        ViaHeader via = (ViaHeader) message.getHeader("Via");
        // Only the top Via hop counts, and with no Via or no hop the branch part becomes "null".
        String branch = via == null || via.getHop(0) == null ? null : via.getHop(0).getParameter("branch");
        // For example, branch "z9hG4bKx1", method INVITE and the client side give "z9hG4bKx1
        // INVITE client"; the side suffix keeps a client and a server transaction with the same
        // branch apart.
        return branch + " " + method + (client ? " client" : " server");
    }

    public static String getTransactionId(SipMessage message, boolean client)
    {
        CSeqHeader cseq = (CSeqHeader) message.getHeader("CSeq");
        // The method comes from CSeq, not the start line, so a response maps to the transaction of
        // the request it answers.
        return key(message, cseq == null ? null : cseq.getMethod(), client);
    }

    public static SipTransaction getTransaction(SipResponse response, boolean client)
    {
        return findTransaction(response, client);
    }

    public static SipTransaction findTransaction(SipMessage message, boolean client)
    {
        return (SipTransaction) transactions.get(getTransactionId(message, client));
    }

    /** The transaction of the message's branch with the given method, e.g. the INVITE of an ACK. */
    public static SipTransaction findTransactionByMethod(String method, SipRequest request, boolean client)
    {
        // The key is built exactly as getTransactionId would build it for a message of that method
        // on the same branch.
        return (SipTransaction) transactions.get(key(request, method, client));
    }

    public static void terminateAll()
    {
        // Copies the transactions first, because terminate removes entries from the table.
        Vector all = new Vector();
        for (Enumeration e = transactions.elements(); e.hasMoreElements();)
            all.addElement(e.nextElement());
        for (int i = 0; i < all.size(); i++)
        {
            try
            {
                ((SipTransaction) all.elementAt(i)).terminate();
            }
            catch (SipEngineException ignored)
            {
            }
        }
        // Clears anything left, such as the entries of a transaction whose terminate threw.
        transactions.clear();
    }
}
