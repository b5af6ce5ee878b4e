/*
 * Checks the logging and task helpers. The logger test swaps the WarpLogger class for Recorder,
 * which keeps each line in one static list, and compares what passed the level filters. It
 * restores the default level and logger class before asserting, so a failed assertion leaves those
 * static settings as they were. The task test runs RetryableTask and RepeatableTask through
 * WarpTaskManager with a LoopbackApplication and counts their callbacks in a queue.
 */
package com.ericsson.research.warp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.research.warp.api.Logger.Level;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.api.configuration.ServicePropertyName;
import com.ericsson.research.warp.spi.AbstractLogger;
import com.ericsson.research.warp.spi.StandardOutLogger;
import com.ericsson.research.warp.util.RepeatableTask;
import com.ericsson.research.warp.util.RetryableTask;
import com.ericsson.research.warp.util.WarpLogger;
import com.ericsson.research.warp.util.WarpTaskManager;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest
{
    public static class Recorder extends AbstractLogger
    {
        /**
         * Static so that lines from loggers WarpLogger builds from the class and from own end up
         * in one list.
         */
        static final Vector<String> lines = new Vector<String>();
        
        public Recorder(ServiceDescriptor sd)
        {
            super(sd);
        }
        
        protected void doLog(String component, Level level, String string)
        {
            // The format is component, level name and text, e.g. "C ERROR a1b".
            lines.add(component + " " + level.name() + " " + string);
        }
    }
    
    @Test
    public void loggerFiltersByLevel() throws Exception
    {
        WarpLogger.setDefaultLogLevel(Level.WARN);
        WarpLogger.setLoggerClass(Recorder.class);
        // With the default at WARN, INFO is dropped and ERROR kept; the arguments a, 1 and b are
        // joined with no separator into a1b.
        WarpLogger.log("C", Level.INFO, "hidden");
        WarpLogger.log("C", Level.ERROR, "a", 1, "b");
        ServiceDescriptor sd = new ServiceDescriptor(null, "p", "s", null, null, null);
        // LOG_OUTPUT_LEVEL DEBUG, applied by updateLogLevel, lets own log DEBUG although the
        // default is WARN, while TRACE is still dropped. Its component prints as p:s.
        sd.setServiceProperty(ServicePropertyName.LOG_OUTPUT_LEVEL, "DEBUG");
        Recorder own = new Recorder(sd);
        own.updateLogLevel(sd);
        own.log(Level.DEBUG, "own");
        own.log(Level.TRACE, "hidden");
        String seen = Recorder.lines.toString();
        WarpLogger.setDefaultLogLevel(Level.INFO);
        WarpLogger.setLoggerClass(StandardOutLogger.class);
        assertEquals("[C ERROR a1b, p:s DEBUG own]", seen);
    }
    
    @Test
    public void tasksRetryAndRepeat() throws Exception
    {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        LoopbackApplication app = new LoopbackApplication();
        // Trace with first argument 3: the task with failures 2 fails twice (two retries), then
        // runs, giving done. The task with failures 5 fails runs 1 and 2 (two retries), and its
        // third failure goes to taskDidFailExecution, giving "gave up after run 3". That makes six
        // events.
        for (final int failures : new int[] { 2, 5 })
            WarpTaskManager.getInstance().schedule(new RetryableTask(3, 10) {
                int runs;
                
                public void run() throws Exception
                {
                    if (++this.runs <= failures)
                        throw new Exception("run " + this.runs);
                    events.add("done");
                }
                
                public void taskDidFailIteration(Exception e)
                {
                    events.add("retry");
                }
                
                public void taskDidFailExecution(Exception e)
                {
                    events.add("gave up after " + e.getMessage());
                }
            }, app);
        // Both tasks run at the same time, so the events are sorted before the comparison instead
        // of being checked in order.
        String[] seen = new String[6];
        for (int i = 0; i < seen.length; i++)
            seen[i] = events.poll(10, TimeUnit.SECONDS);
        java.util.Arrays.sort(seen);
        assertEquals("[done, gave up after run 3, retry, retry, retry, retry]", java.util.Arrays.toString(seen));
        
        // With 0 the task still runs once, and its failure goes straight to taskDidFailExecution
        // with no retry event before it.
        WarpTaskManager.getInstance().schedule(new RetryableTask(0, 10) {
            public void run() throws Exception
            {
                throw new Exception("once");
            }
            
            public void taskDidFailIteration(Exception e)
            {
                events.add("retry");
            }
            
            public void taskDidFailExecution(Exception e)
            {
                events.add("gave up after " + e.getMessage());
            }
        }, app);
        assertEquals("gave up after once", events.poll(10, TimeUnit.SECONDS));
        
        // run() starts the repeating task, and the third perform cancels it. So exactly three
        // repeat events arrive, the sleep leaves room for a fourth to show up, and the manager
        // must end with no outstanding tasks.
        new RepeatableTask(10, app) {
            int runs;
            
            public void perform()
            {
                events.add("repeat");
                if (++this.runs == 3)
                    this.cancel();
            }
        }.run();
        for (int i = 0; i < 3; i++)
            assertEquals("repeat", events.poll(10, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertTrue(events.isEmpty());
        assertEquals(0, WarpTaskManager.getInstance().getNumOutstandingTasks());
    }
}
