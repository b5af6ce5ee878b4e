/*
 * Ends a session with BYE on its own thread. It first waits until the session reports a
 * provisional response or about 60 seconds pass, then clears the terminating flag and sends BYE.
 * If BYE fails, the session is set to STATE_TERMINATED and its pending media are aborted; any other
 * exception is only logged.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.Log;

final class CancelUpdateThread extends Thread
{
    private final SessionImpl session;

    CancelUpdateThread( SessionImpl session)
    {
        this.session = session;
    }

    public final void run()
    {
        try
        {
            // Waits in steps of at most 10 s, each ended early by a notify on the session; the
            // deadline is tested between steps, so the total can pass 60 s by up to one step, and
            // interrupts are ignored.
            for (long timeOut = System.currentTimeMillis() + 60000;
                 ! SessionImpl.isProvisionalReceived( session) &&
                 System.currentTimeMillis() <= timeOut; )
            {
                try
                {
                    Log.debug( "Waiting for provisional response");
                    synchronized( session)
                    {
                        session.wait( 10000);
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }

            if ( ! SessionImpl.isProvisionalReceived( session))
            {
                Log.warn( "No provisional (180-Ringing) received");
            }

            // Cleared even when the deadline passed with no provisional response.
            SessionImpl.setTerminating( session, false);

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
