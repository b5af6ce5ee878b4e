package com.ericsson.jme.ims.util.media;

import java.util.Timer;

final class TransactionStatus {
    private Timer timer;
    private boolean responseReceived;
    private int size;
    private int failureReportFlag;
    private MsrpSendRequest sendRequest;
    private final MsrpSendRequest owner;

    public TransactionStatus(MsrpSendRequest owner, int size, int requestFailureReport, MsrpSendRequest sendRequest) {
        super();
        this.owner = owner;
        this.size = size;
        this.failureReportFlag = requestFailureReport;
        this.sendRequest = sendRequest;
    }

    public final void startTimer() {
        // If Failure-Report is set to no or partial, no timer should start.
        if (failureReportFlag == 1) {
            timer = new Timer();

            // When timer times out, a Response timeout should be sent to the user.
            ResponseTimeoutTask timerTask = new ResponseTimeoutTask(owner, sendRequest);
            // The timeout is 30 seconds. Each call makes a new Timer thread, and a Timer from an
            // earlier call is replaced without being cancelled.
            timer.schedule(timerTask, 30 * 1000);
        }
    }

    public final void markResponseReceived() {
        responseReceived = true;
    }

    public final boolean isResponseReceived() {
        return responseReceived;
    }

    public final int getSize() {
        return size;
    }

    public final void cancelTimer() {
        // Calling this before startTimer(), or when no timer was made, does nothing.
        if (timer != null) {
            timer.cancel();
        }
    }
}
