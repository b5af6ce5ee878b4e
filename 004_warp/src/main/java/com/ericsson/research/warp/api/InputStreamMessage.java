/*
 * Receiving side of a stream message. It holds a WarpInputStream for the stream's bytes, the
 * stream id and the headers. close() detaches it from its parent StreamMessageResourceImpl and
 * then closes the stream.
 */
package com.ericsson.research.warp.api;

import com.ericsson.research.warp.spi.resources.StreamMessageResourceImpl;
import com.ericsson.research.warp.spi.stream.WarpInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class InputStreamMessage extends StreamMessage
{
    
    private WarpInputStream inputStream = new WarpInputStream();
    private WarpURI         streamId;
    
    public InputStreamMessage(StreamMessageResourceImpl r) throws WarpException
    {
        super(r);
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        this.close();
        super.finalize();
    }
    
    public void setHeaders(Map headers)
    {
        // The map is cast to HashMap, so any other Map type throws ClassCastException.
        this.headers = (HashMap) headers;
    }
    
    public InputStream getInputStream()
    {
        return this.inputStream;
    }
    
    public void setStreamId(WarpURI streamId)
    {
        this.streamId = streamId;
    }
    
    public WarpURI getStreamId()
    {
        return this.streamId;
    }
    
    public void close()
    {
        parent.removeInputStreamMessage(this);
        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
}
