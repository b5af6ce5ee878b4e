/*
 * Timer task that terminates a dialog still early when it fires.
 */
package com.ericsson.research.sip;

import java.util.TimerTask;

final class DialogExpiryTask extends TimerTask
{
    private final SipEngineDialog dialog;

    DialogExpiryTask(SipEngineDialog dialog)
    {
        this.dialog = dialog;
    }

    public void run()
    {
        if (this.dialog.getState() == 1)
            this.dialog.setState((byte) 0);
    }
}
