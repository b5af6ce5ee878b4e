package com.ericsson.jme.ims.util;

import com.ericsson.research.log.Logger;
import com.ericsson.research.log.LoggerFactory;

/**
 * Log levels: 0 debug, 1 info, 2 warn, 3 error.
 */
public final class Log 
{
	/**
	 * Serializes calls into the shared logger.
	 */
	private static final Object LOCK = new Object();
	private static final String[] PREFIX = {"[debug] ", "[info] ", "[warn] ", "[error] "};
	private static int logLevel = 0;
	private static Logger logger;
	
	/**
	 * Creating the one instance here sets up the logger before any static method can write.
	 */
	static 
	{
		new Log();
	}

    /**
     * The constructor is private; the single instance created in the static
     * initializer sets up the logger.
     */
     private Log(){
    	 logger = LoggerFactory.getLogger("ijcu");
     }

    /**
     * Writes a debugging message to the log.
     * @param message the string message to be written to the log.
     */
    public static void debug(String message) {
        write(0, message, null);
    }

    /**
     * Writes an information message to the log.
      * @param message the string message to be written to the log.
     */
    public static void info(String message) {
        write(1, message, null);
    }

    /**
     * Writes a warning message to the log.
     * @param message the string message to be written to the log.
     */
    public static void warn(String message) {
        write(2, message, null);
    }

    /**
     * Writes an error message to the log.
     * @param message the string message to be written to the log.
     */
    public static void error(String message) {
        write(3, message, null);
    }
    
    /**
     * Writes a debugging message to the log.
     * @param message the string message to be written to the log.
     * @param exception  an exception to be written into the log.
     */
    public static void debug(String message, Throwable exception) {
        write(0, message, exception);
    }

    /**
     * Writes a warning message to the log.
     * @param message the string message to be written to the log.
     * @param exception  an exception to be written into the log.
     */
    public static void warn(String message, Throwable exception) {
        write(2, message, exception);
    }

    /**
     * Writes an error message to the log.
     * @param message the string message to be written to the log.
     * @param exception  an exception to be written into the log.
     */
    public static void error(String message, Throwable exception) {
        write(3, message, exception);
    }

    /**
     * Sets the log level used at run time. Any message logged at a lower level
     * will be ignored.
     * @param level the log level.
     */
    
    public static void setLogLevel(int level) {
        // Levels below this are dropped; e.g. level 2 drops debug and info but keeps warn and
        // error.
        logLevel = level;
    }

    /**
     * Returns the log level used at run time.
     * @return the log level.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    
    /**
     * Writes the message to the log
     * @param level 0 (debug), 1 (info), 2 (warn) or 3 (error).
     * @param message the string message to be written.
     * @param exception an Exception to be written into the log.
     */
    private static void write(int level, String message,
            Throwable exception) {
        // The level check runs outside the lock, so filtered messages never wait for it.
        if (level < logLevel) {
            return;
        }
        synchronized (LOCK) {
        	// Levels outside 0 to 3 that pass the filter fall through the switch and write
        	// nothing.
        	switch(level) {
	        	case 0:
	        		// With an exception every level is written through catched, so the level only
	        		// filters and does not choose the logger method.
	        		if(exception != null)
	        			logger.catched(message, exception);
	        		else
	        			logger.debug(message);
	        		break;
	        	case 1:
	        		if(exception != null)
	        			logger.catched(message, exception);
	        		else
	        			logger.info(message);
	        		break;
	        	case 2:
	        		if(exception != null)
	        			logger.catched(message, exception);
	        		else
	        			logger.warning(message);
	        		break;
	        	case 3:
	        		if(exception != null)
	        			logger.catched(message, exception);
	        		else
	        			logger.error(message);
	        		break;
        	}
		}
    }

}
