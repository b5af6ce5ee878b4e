package com.ericsson.research.warp.util;

/**
 * A {@link RetryableTask} represents a work unit that should be performed until it executes successfully, or an iteration limit is
 * reached.
 * 
 * 
 */
public abstract class RetryableTask {
    public long retryPeriod = 4000L;
    
    /**
     * Constructs an retryable task with the supplied number of retries
     * 
     * @param numRetries
     *            the number of retries to perform before giving up
     */
    public RetryableTask(int numRetries) {
        this.numRetries = numRetries;
    }
    
    /**
     * Constructs an retryable task with the supplied number of retries and the period to wait between tries. Default is 4000 ms
     * 
     * @param numRetries
     *            the number of retries to perform before giving up
     * @param retryPeriod
     *            the amount of time to give in between each retry iteration.
     */
    public RetryableTask(int numRetries, long retryPeriod) {
        this(numRetries);
        this.retryPeriod = retryPeriod;
    }
    
    public int numRetries;
    
    /**
     * Perform the work defined in redefinition of this class
     * 
     * @throws Exception
     *             the task fails
     */
    public abstract void run() throws Exception;
    
    /**
     * resolve the task <i>should</i> run again...
     * 
     * @param t
     *            the error thrown in last try
     */
    public abstract void taskDidFailIteration(Exception t);
    
    /**
     * resolve the task has used all retries and failed without success
     * 
     * @param t
     *            the exception from the *last invocation*
     */
    public abstract void taskDidFailExecution(Exception t);
    
}
