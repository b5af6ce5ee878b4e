package com.ericsson.research.warp.spi;

import android.util.Log;

import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;

/**
 * Logs to Android's log.
 */
public class AndroidLoggerImpl extends AbstractLogger
{
    private static final int[] PRIORITIES = { Log.VERBOSE, Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT };
    
    public AndroidLoggerImpl(ServiceDescriptor descriptor)
    {
        super(descriptor);
    }
    
    @Override
    protected void doLog(String component, Logger.Level level, String string)
    {
        Log.println(PRIORITIES[level.value()], component, string);
    }
}
