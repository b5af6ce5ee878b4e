/*
 * Timer task that sends a keep-alive on an idle connection, or closes it.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask
{
    private final SipIPConnection connection;

    KeepAliveTask(SipIPConnection connection)
    {
        this.connection = connection;
    }

    public void run()
    {
        try
        {
            this.connection.releaseOrKeepAlive();
        }
        catch (SipEngineException e)
        {
            Logger.log("Keep-alive failed on " + this.connection, 16);
        }
    }
}
