/*
 * Implements Logger's log calls for all subclasses. A call is dropped below the instance level, or
 * below the shared default when no instance level is set. Otherwise its parts are joined into one
 * string, with throwables expanded to stack traces, and handed to doLog with a component id.
 */
package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.api.configuration.ServicePropertyName;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Filters by level and joins the message parts; subclasses write the line.
 */
public abstract class AbstractLogger implements Logger
{
    /**
     * Static, so it applies to every instance whose own level is still null.
     */
    private static Logger.Level       defaultLogLevel = Logger.Level.INFO;
    
    protected final ServiceDescriptor descriptor;
    private Logger.Level              logLevel;
    
    public AbstractLogger(ServiceDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }
    
    public static void setDefaultLogLevel(Logger.Level level)
    {
        defaultLogLevel = level;
    }
    
    public static Logger.Level getDefaultLogLevel()
    {
        return defaultLogLevel;
    }
    
    protected abstract void doLog(String component, Logger.Level level, String string);
    
    public void log(Logger.Level level, Object... msg)
    {
        this.log(null, level, msg);
    }
    
    public void log(String id, Logger.Level level, Object... msg)
    {
        // Compares Level.value(): with the default INFO, a level whose value is below INFO's
        // returns before any formatting.
        if (level.value() < (this.logLevel != null ? this.logLevel : defaultLogLevel).value())
            return;
        StringBuffer out = new StringBuffer();
        for (Object o : msg)
        {
            if (o instanceof Throwable)
            {
                StringWriter sw = new StringWriter();
                ((Throwable) o).printStackTrace(new PrintWriter(sw));
                out.append(sw);
            }
            else
                out.append(o);
        }
        // A null id falls back to the descriptor's canonical service name, or "Warp" without a
        // descriptor.
        if (id == null)
            id = this.descriptor != null ? this.descriptor.getCanonicalServiceName() : "Warp";
        this.doLog(id, level, out.toString());
    }
    
    public void logException(String id, Logger.Level level, Exception e)
    {
        this.log(id, level, e);
    }
    
    public void updateLogLevel(ServiceDescriptor descriptor)
    {
        // Once set, this level replaces the shared default for this instance.
        this.logLevel = Logger.Level.valueOf(descriptor.getServiceProperty(ServicePropertyName.LOG_OUTPUT_LEVEL));
    }
}
