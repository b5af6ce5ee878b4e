package com.ericsson.research.warp.util;

import com.ericsson.research.warp.api.WarpApplication;

/**
 * A WARP task which is automatically resubmitted to the run queue after completion
 * 
 * 
 */
public abstract class RepeatableTask extends WarpTask {
    
    protected long delay;
    
    /**
     * Construct an repeatable task using the default {@link WarpApplication}.
     * 
     * @param delay
     *            the amount of time to wait after completion to rerun the task.
     */
    public RepeatableTask(long delay) {
        this.delay = delay;
    }
    
    /**
     * Construct a repeatable task using the supplied {@link WarpApplication}
     * 
     * @param delay
     *            the amount of time to wait after completion to rerun the task.
     * @param cx
     *            the application context under which this task will run.
     */
    public RepeatableTask(long delay, WarpApplication cx) {
        super(cx);
        this.delay = delay;
    }
    
    /**
     * Run the task
     */
    @Override
    public void run() {
        super.run();
        if (!this.cancelled) WarpThreadPool.schedule(this, this.delay);
    }
}
