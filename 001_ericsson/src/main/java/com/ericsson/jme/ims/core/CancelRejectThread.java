/*
 * Runs on its own thread: it yields once, then, while holding the monitor of lock, sets lock to
 * STATE_TERMINATED and aborts the pending media of session.
 */
package com.ericsson.jme.ims.core;

final class CancelRejectThread extends Thread
{
     private SessionImpl session;
     private final SessionImpl lock;

     public CancelRejectThread(SessionImpl lock, SessionImpl session)
     {
         this.lock = lock;
         this.session = session;
     }

     public final void run()
     {
       Thread.yield();
       synchronized ( lock)
       {
         SessionImpl.setState( lock, SessionImpl.STATE_TERMINATED);
         SessionImpl.abortPendingMedia( session);
       }
     }
    } // end class CancelRejectThread
