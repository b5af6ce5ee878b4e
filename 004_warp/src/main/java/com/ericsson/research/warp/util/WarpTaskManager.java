package com.ericsson.research.warp.util;

import com.ericsson.research.warp.api.WarpApplication;

/**
 * Runs retryable tasks on the Warp thread pool and counts the outstanding ones.
 * 
 */
public class WarpTaskManager {
    private static final WarpTaskManager instance = new WarpTaskManager();
    private static int                   numTasks;
    
    /**
     * Gets the warp task manager singleton for this runtime.
     * 
     * @return the warp task manager for this runtime
     */
    public static WarpTaskManager getInstance() {
        return instance;
    }
    
    /**
     * Schedule a retryable task to be run at some point in the future.
     * 
     * @param task
     *            the task to schedule for execution
     */
    public void schedule(RetryableTask task) {
        WarpThreadPool.executeFixed(new TryTask(task));
        synchronized(this) {
            WarpTaskManager.numTasks++;
        }
    }
    
    /**
     * Schedule a retryable task to be run at some point in the future.
     * 
     * @param task
     *            the task to schedule for execution
     * @param cx
     *            the context for which the task runs
     */
    public void schedule(RetryableTask task, WarpApplication cx) {
        WarpThreadPool.executeFixed(new TryTask(task, cx));
        synchronized(this) {
            WarpTaskManager.numTasks++;
        }
    }
    
    /**
     * Get the number of tasks currently scheduled.
     * 
     * @return the number of tasks scheduled but not completed
     */
    public int getNumOutstandingTasks() {
        return numTasks;
    }
    
    @SuppressWarnings ( { "rawtypes", "synthetic-access" })
    private class TryTask extends RepeatableTask {
        private RetryableTask task;
        
        /**
         * Construct a try task using the supplied retryable task on the default application context.
         * 
         * @param task
         *            the retryable task to execute
         */
        public TryTask(RetryableTask task) {
            super(task.retryPeriod);
            this.task = task;
        }
        
        /**
         * Construct a try task using the supplied retryable task on the specifed application context.
         * 
         * @param task
         *            the retryable task to execute
         * @param cx
         *            the application context under which to execute the task
         */
        public TryTask(RetryableTask task, WarpApplication cx) {
            super(task.retryPeriod, cx);
            this.task = task;
        }
        
        @Override
        public boolean cancel() {
            if (super.cancel()) {
                synchronized(instance) {
                    WarpTaskManager.numTasks--;
                }
                return true;
            }
            return false;
        }
        
        @SuppressWarnings ( { "unchecked", "synthetic-access" })
        @Override
        public void perform() {
            try {
                this.task.run();
                cancel();
            }
            catch (Exception e) {
                if (this.task.numRetries != 0) {
                    this.task.numRetries--;
                }
                if (this.task.numRetries == 0) {
                    cancel();
                    try {
                        this.task.taskDidFailExecution(e);
                    }
                    catch (Throwable t) {
                        // Do nothing.
                    }
                }
                else {
                    try {
                        this.task.taskDidFailIteration(e);
                    }
                    catch (Throwable t) {
                        // Do nothing.
                    }
                }
            }
        }
    }
}
