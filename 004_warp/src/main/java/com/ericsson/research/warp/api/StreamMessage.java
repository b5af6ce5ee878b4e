/*
 * Abstract message base for stream traffic, bound at construction to its stream resource and
 * carrying string constants for stream operations and the stream-info header.
 */
package com.ericsson.research.warp.api;

import com.ericsson.research.warp.spi.resources.StreamMessageResourceImpl;

public abstract class StreamMessage extends Message
{
    public class StreamOp
    {
        public static final String first = "open";
        public static final String close = "close";
        public static final String error = "error";
        public static final String data = "data";
    }

    public class StreamInfo
    {
        public static final String HeaderName = "stream-info";
        public static final int StreamOP = 0;
    }

    /**
     * Final, so each message stays tied to the resource given at construction.
     */
    protected final StreamMessageResourceImpl parent;

    public StreamMessage(StreamMessageResourceImpl parent) throws WarpException
    {
        this.parent = parent;

    }
}
