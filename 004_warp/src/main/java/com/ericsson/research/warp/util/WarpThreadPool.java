package com.ericsson.research.warp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool used to run warp internal tasks
 * 
 * 
 */
public class WarpThreadPool {
    private static ExecutorService cachedPool;
    private static ExecutorService fixedPool;
    private static ScheduledExecutorService scheduledPool;
    
    static {
        cachedPool = Executors.newCachedThreadPool();
        fixedPool = Executors.newFixedThreadPool(100);
        scheduledPool = Executors.newScheduledThreadPool(10);
        
    }
    
    /**
     * Schedule a task to run at some point in the future
     * 
     * @param task
     *            the {@link Runnable} to schedule for run at some specified time in the future
     * @param delay
     *            the delay before running the task, in milliseconds
     */
    public static void schedule(Runnable task, long delay) {
        if (task instanceof WarpTask) {
            scheduledPool.schedule(task, delay, TimeUnit.MILLISECONDS);
        }
        else {
            scheduledPool.schedule(new WarpRunnableWrapper(task), delay, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Execute a task to be run on a fixed thread pool at some point in the futre.
     * 
     * @param task
     *            the task to execute
     */
    public static void executeFixed(Runnable task) {
        if (task instanceof WarpTask) {
            fixedPool.submit(task);
        }
        else {
            fixedPool.submit(new WarpRunnableWrapper(task));
        }
    }
    
    /**
     * Execute a task on the cached thread pool.
     * 
     * @param task
     *            the task to execute
     */
    public static void executeCached(Runnable task) {
        if (task instanceof WarpTask) {
            cachedPool.submit(task);
        }
        else {
            cachedPool.submit(new WarpRunnableWrapper(task));
        }
    }
    
}
