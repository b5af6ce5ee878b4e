/*
 * Ends a session on its own thread once it has been acknowledged. It waits until the session
 * reports an ACK or about 60 seconds pass, then clears the ACK-pending flag and sends BYE. If BYE
 * fails, the session is set to STATE_TERMINATED and its pending media are aborted; any other
 * exception is only logged.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.Log;

final class EstablishingTerminateThread extends Thread
{
    private final SessionImpl session;

    EstablishingTerminateThread( SessionImpl session)
    {
        this.session = session;
    }

    public final void run()
    {
        try
        {
            // Each step waits at most 10 s or until a notify on the session; the deadline is
            // checked between steps, so the wait can pass 60 s by up to one step, and interrupts
            // are ignored.
            for (long timeOut = System.currentTimeMillis() + 60000;
                 ! SessionImpl.isAckReceived( session) &&
                 System.currentTimeMillis() <= timeOut; )
            {
                try
                {
                    Log.debug( "Waiting for ACK");
                    synchronized( session)
                    {
                        session.wait( 10000);
                    }
                }
                catch (InterruptedException ie){}
            }

            if ( ! SessionImpl.isAckReceived( session))
            {
                Log.warn( "No ACK received.");
            }

            // Cleared whether or not the ACK arrived before the deadline.
            SessionImpl.setAckPending( session, false);

            try
            {
                SessionImpl.sendBye( session);
            }
            catch ( Exception e)
            {
                Log.error( "Failed to send BYE request, ignoring.", e);
                SessionImpl.setState( session, SessionImpl.STATE_TERMINATED);
                SessionImpl.abortPendingMedia( session);
            }
        }
        catch ( Exception e)
        {
            Log.error( "Error when terminating session", e);
        }
    }
}
