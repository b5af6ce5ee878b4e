package com.ericsson.research.warp.util;

import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpContext;

/**
 * Represents a work unit which can be executed on a thread.
 * 
 * 
 */
public abstract class WarpTask implements Runnable {
    private WarpApplication cx;
    
    protected boolean cancelled = false;
    
    /**
     * Construct a warp task using the default application context.
     */
    public WarpTask() {
        this.cx = WarpContext.getApplication();
        if (this.cx == null) throw new IllegalStateException("Warp Context not initialised");
    }
    
    /**
     * Construct a warp task using the supplied application context.
     * 
     * @param cx
     *            the context under which this task will run
     */
    public WarpTask(WarpApplication cx) {
        this.cx = cx;
        if (this.cx == null) throw new IllegalStateException("Warp Context not initialised");
    }
    
    @SuppressWarnings ( { "synthetic-access" })
    @Override
    public void run() {
        try {
            if (!this.cancelled) {
                WarpContext.setApplication(this.cx);
                try {
                    perform();
                }
                finally {
                    WarpContext.setApplication(null);
                }
            }
            else
                this.cx.logger.log("API.thread", Logger.Level.TRACE, "Thread ", Thread.currentThread().getName(), " cancelled.");
        }
        catch (Throwable t) {
            try {
                this.cx.logger.log("API.thread", Logger.Level.WARN, t, " while trying to execute warp task...");
            }
            catch (Throwable t2) {
            }
        }
    }
    
    /**
     * Cancels the execution of this task if possible
     * 
     * @return true if cancellable, false if not.
     */
    public boolean cancel() {
        if (this.cancelled) return false;
        this.cancelled = true;
        return true;
    }
    
    /**
     * Abstract method which executed upon to complete this task.
     */
    public abstract void perform();
}
