package com.ericsson.jme.ims.core;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A PeriodicTimerTask is a one-shot timer task that reports its timeout to a
 * PeriodicEventListener, e.g. to refresh a publication.
 */
public class PeriodicTimerTask extends TimerTask {

    /** The timerId */
    private String timerId;

    private PeriodicEventListener listener;

    /** An object attached to the task. */
    private Object data;

    /**
     * Constructor.
     * 
     * @param timer
     * @param id
     * @param listener
     */
    public PeriodicTimerTask(Timer timer, String id, PeriodicEventListener listener) {
        // The timer argument is not kept; scheduling is left to the caller.
        this.timerId = id;
        this.listener = listener;
    }

    /**
     * Reports the timeout to the listener and cancels this task.
     */
    public void run() {
        // Passes this task so the listener can read its id and attached data.
        listener.timeOutEvent(PeriodicTimerTask.this);
        // Cancelling after the first run makes a task scheduled at a fixed rate fire only once.
        cancel();
    }

    /**
     * @return the id of this timer task.
     */
    public String getTimerId() {
        return timerId;
    }

    /**
     * @param data The data to set.
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * @return Returns the data.
     */
    public Object getData() {
        return this.data;
    }
}
