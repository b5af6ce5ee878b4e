/*
 * Runs the same steps as the establishing case on its own thread. It waits for the session to
 * report an ACK for at most about 60 seconds, then clears the ACK-pending flag and sends BYE. A
 * failed BYE sets the session to STATE_TERMINATED and aborts its pending media; any other exception
 * is only logged.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.Log;

final class ReestablishingTerminateThread extends Thread
{
    private final SessionImpl session;

    ReestablishingTerminateThread( SessionImpl session)
    {
        this.session = session;
    }

    public final void run()
    {
        try
        {
            // Each step waits at most 10 s or until a notify on the session; the deadline is only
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

            // Cleared even when no ACK came, so the BYE below is always tried.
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
