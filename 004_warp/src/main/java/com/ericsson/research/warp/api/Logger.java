/*
 * Logging contract plus its Level type. Callers log objects at a Level, optionally under an id,
 * log exceptions, and refresh the level from a ServiceDescriptor.
 */
package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.configuration.ServiceDescriptor;

public interface Logger
{
    public void log(Logger.Level level, Object... msg);
    
    public void logException(String id, Logger.Level level, Exception msg);
    
    public void updateLogLevel(ServiceDescriptor descriptor);

    public void log(String id, Logger.Level level, Object... msg);
    
    /**
     * A closed set of six levels with ascending values, TRACE=1 up to FATAL=6, so severity can be
     * compared through value().
     */
    public class Level
    {
        public static final int     TRACE_VALUE = 1;
        public static final Level   TRACE       = new Level(TRACE_VALUE, "TRACE");
        public static final int     DEBUG_VALUE = 2;
        public static final Level   DEBUG       = new Level(DEBUG_VALUE, "DEBUG");
        public static final int     INFO_VALUE  = 3;
        public static final Level   INFO        = new Level(INFO_VALUE, "INFO");
        public static final int     WARN_VALUE  = 4;
        public static final Level   WARN        = new Level(WARN_VALUE, "WARN");
        public static final int     ERROR_VALUE = 5;
        public static final Level   ERROR       = new Level(ERROR_VALUE, "ERROR");
        public static final int     FATAL_VALUE = 6;
        public static final Level   FATAL       = new Level(FATAL_VALUE, "FATAL");
        
        private final int            value;
        private final String         string;
        
        private Level(final int value, final String string)
        {
            this.value = value;
            this.string = string;
        }
        
        /**
         * Exact, case-sensitive match: "WARN" gives WARN, but "warn", an unknown name or null
         * gives null, which callers must handle.
         */
        public static Level valueOf(String level)
        {
            if ("TRACE".equals(level))
                return TRACE;
            else if ("DEBUG".equals(level))
                return DEBUG;
            else if ("INFO".equals(level))
                return INFO;
            else if ("WARN".equals(level))
                return WARN;
            else if ("ERROR".equals(level))
                return ERROR;
            else if ("FATAL".equals(level))
                return FATAL;
            else
                return null;
        }
        
        /**
         * Bracketed with a trailing space for use as a log prefix, e.g. "[INFO] "; name() gives
         * the bare "INFO".
         */
        public String toString()
        {
            return "[" + this.string + "] ";
        }
        
        public String name()
        {
            return this.string;
        }
        
        public int value()
        {
            return this.value;
        }
    }
    
}
