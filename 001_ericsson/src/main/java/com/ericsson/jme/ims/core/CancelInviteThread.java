/*
 * Ends a session on its own thread. It first waits until the session reports a provisional response
 * or the deadline passes, then clears the terminating flag and sends through
 * SessionImpl.sendByMethod with code 6. If that send fails, the session is set to STATE_TERMINATED
 * and its pending media are aborted; any other exception is only logged.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.Log;

final class CancelInviteThread extends Thread
{
    private final SessionImpl session;

    CancelInviteThread(SessionImpl session)
    {
        this.session = session;
    }

    public final void run()
    {
        try
        {
            // Each wait ends after 10 s or when another thread notifies on the session, and an
            // interrupt just starts the next pass. The deadline is checked only between waits, so
            // the total wait can pass 60 s by up to one wait.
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
                catch (InterruptedException ie){}
            }

            if ( ! SessionImpl.isProvisionalReceived( session))
            {
                Log.warn( "No provisional (180-Ringing) received");
            }

            // Cleared whether or not a provisional response arrived.
            SessionImpl.setTerminating( session, false);

            try
            {
                SessionImpl.sendByMethod( session, 6);
            }
            catch ( Exception e)
            {
                Log.error( "Failed to send CANCEL request, ignoring.", e);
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
