/*
 * Runs when a SEND has waited too long for a response: it notifies the media once, guarded by the
 * request's responsePending flag, then cancels every timer the request holds.
 */
package com.ericsson.jme.ims.util.media;

import java.util.TimerTask;

final class ResponseTimeoutTask extends TimerTask {
    private MsrpSendRequest sendRequest;
    private final MsrpSendRequest owner;

    public ResponseTimeoutTask(MsrpSendRequest  owner, MsrpSendRequest sendRequest) {
        super();
        this.owner = owner;
        this.sendRequest = sendRequest;
    }

    /**
     * Reports a response timeout once and resets all timers of the request.
     */
    public final void run() {
        if (owner.responsePending) {
            owner.media.responseTimeout(sendRequest);
            owner.responsePending = false;
        }
        // resetTimer also clears responsePending, so later firings skip the callback.
        owner.resetTimer();
    }
}
