/*
 * Resource that works with streamed messages. createOutputStreamMessage derives an
 * OutputStreamMessage from a given message, and requestStreamed returns an InputStreamMessage for
 * one. Both may throw WarpException.
 */
package com.ericsson.research.warp.api.resources;

import com.ericsson.research.warp.api.InputStreamMessage;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.OutputStreamMessage;
import com.ericsson.research.warp.api.WarpException;

/**
 * A resource that allows receiving of streamed messages.
 * 
 */
public interface StreamMessageResource extends Resource {

    public abstract OutputStreamMessage createOutputStreamMessage(Message msg) throws WarpException;

    public abstract InputStreamMessage requestStreamed(Message msg) throws WarpException;
    
}
