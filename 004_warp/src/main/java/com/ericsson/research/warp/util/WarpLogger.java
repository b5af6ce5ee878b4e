package com.ericsson.research.warp.util;

import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpContext;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.spi.AbstractLogger;
import com.ericsson.research.warp.spi.StandardOutLogger;

/**
 * Used to log messages for the warp internals. Default is to use the {@link StandardOutLogger}
 *
 */
public class WarpLogger {
    
    private static final ServiceDescriptor loggersd = new ServiceDescriptor(null, "Warp", "ApiLogger", null, null, (String[][]) null);
    private static Logger logger = new StandardOutLogger(loggersd);
    
    /**
     * Logs the supplied arguments to the appropriate logger and status.
     * 
     * @param logLevel
     *            the status of the message being logged
     * @param args
     *            the message to log
     */
    public static void log(Logger.Level logLevel, Object... args) {
        log((String) null, logLevel, args);
    }
    
    
    /**
     * Logs the supplied arguments to the appropriate logger, source and status.
     * @param component
     *            the source of the message being logged
     * 
     * @param logLevel
     *            the status of the message being logged
     * @param args
     *            the message to log
     */
    public static void log(String component, Logger.Level logLevel, Object... args) {
        WarpApplication s = WarpContext.getApplication();
        if (s != null) {
            s.logger.log(component, logLevel, args);
        }
        else {
            logger.log(component, logLevel, args);
        }
    }
    
    /**
     * Sets the default {@link Logger.Level} to use for the {@link Logger}...
     * @param defaultLogLevel
     *           the level to use for logging...
     */
    public static void setDefaultLogLevel(Logger.Level defaultLogLevel) {
        AbstractLogger.setDefaultLogLevel(defaultLogLevel);
        log(Logger.Level.INFO, "Set the default log level to ", defaultLogLevel);
    }
    
    /**
     * Returns the current default log level.
     * 
     * @return the current default log level
     */
    public static Logger.Level getDefaultLogLevel() {
        return AbstractLogger.getDefaultLogLevel();
    }
    
    /**
     * Sets the logger implementation to use for the Warp Context.
     * 
     * @param <T>
     *            The type of the class to use as logger
     * 
     * @param theClass
     *            a class of the type Logger to use as logger
     * @throws WarpException
     *             thrown if the logger could not be set.
     */
    public static <T extends Logger> void setLoggerClass(Class<T> theClass) throws WarpException {
        try {
            try {
                logger = theClass.getConstructor(ServiceDescriptor.class).newInstance(loggersd);
            }
            catch (Throwable t) {
                logger = theClass.getConstructor().newInstance();
            }
            logger.log(Logger.Level.INFO, "Warp Root Logger now using ", theClass.getName(), " for logging.");
        } catch(Exception e) {
            throw new WarpException("Could not set the logger class. Ensure the logger has either a public default constructor, or a constructor that accepts a single argument.", e);
        }
    }
    
}
