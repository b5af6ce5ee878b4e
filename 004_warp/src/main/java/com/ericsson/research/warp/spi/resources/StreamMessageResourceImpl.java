/*
 * Turns chunked incoming messages into readable stream messages, and lets callers send or request
 * streamed data. The constructor sets the inherited in-order sending parameters and registers a
 * listener that reads the first field of the "stream-info" header. On "open" it creates an
 * InputStreamMessage keyed by the sender's URI, stores it in inputStreams and dispatches it to
 * this resource's path. Each later chunk for that key is appended, and "close" or "error" closes
 * the stream. requestStreamed sends from a fresh subresource and blocks until that subresource
 * receives either the dispatched stream or an error status.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.InputStreamMessage;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.OutputStreamMessage;
import com.ericsson.research.warp.api.WarpContext;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.api.resources.StreamMessageResource;
import com.ericsson.research.warp.spi.MessageContextImpl;
import com.ericsson.research.warp.spi.stream.WarpInputStream;
import com.ericsson.research.warp.util.WarpLogger;

import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ConcurrentHashMap;

public class StreamMessageResourceImpl extends InorderResourceImpl implements StreamMessageResource
{
    /**
     * Maps the From URI of incoming chunks to the stream being filled, with at most one entry per
     * sender; removeInputStreamMessage deletes entries by that same key.
     */
    protected ConcurrentHashMap<WarpURI, InputStreamMessage> inputStreams = new ConcurrentHashMap<WarpURI, InputStreamMessage>();
    /**
     * Set to true only on subresources created by requestStreamed, so removeInputStreamMessage
     * also removes the resource once its single reply stream is finished.
     */
    private boolean                                          isRequestResource;
    
    public StreamMessageResourceImpl(ResourceInternal source)
    {
        super(source);
        this.isRequestResource = false;
        // Window 5, buffer 10, resend delay 30000 and blocking on a full buffer are handed to the
        // in-order superclass, which gives them their meaning.
        this.setSenderWindowSize(5);
        this.setSenderBufferSize(10);
        this.setResendingDelay(30000);
        this.setBlockingOnFullSenderBuffer(true);
        // Inside the anonymous listener, this is the listener itself, so the resource is captured
        // here to become the owner of each new InputStreamMessage.
        final StreamMessageResourceImpl r = this;
        
        addIncomingMessageListener(new MessageListener()
        {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public boolean receiveMessage(Message message, Resource resource)
            {
                System.out.println(message);
                // Replies carrying a status code are not stream chunks, so they are left unhandled
                // here.
                if (message.getStatusCode() > -1)
                    return false;
                // Already assembled stream messages are skipped so a dispatched stream is never
                // read as another chunk.
                if (InputStreamMessage.class.isAssignableFrom(message.getClass()))
                    return false;
                    
                try
                {
                    String[] streamInfo = message.getHeader("stream-info").split(",");
                    // The sender's URI is the stream key, so each sending subresource carries
                    // exactly one stream.
                    WarpURI streamId = message.getFrom();
                    
                    System.out.println("####### STREAM INFO: " + streamInfo[0]);
                    
                    // There is no else after this block, so the "open" message's own data is
                    // appended below and becomes the first chunk of the new stream.
                    if ("open".equals(streamInfo[0]))
                    {
                        if (inputStreams.containsKey(streamId))
                        {
                            WarpLogger.log("APIstream", Logger.Level.ERROR, "Received a /first/ message when I already knew the foreign resource. UUID is smoking. Details in DEBUG.");
                            WarpLogger.log("APIstream", Logger.Level.DEBUG, message);
                            // Don't create a new input stream if there is an existing stream with the same UUID.
                            throw new RuntimeException(new WarpException("Tried to double-first a Stream resource...", 400));
                        }
                        else
                        {
                            InputStreamMessage ism = new InputStreamMessage(r);
                            ism.setHeaders(message.getHeaders());
                            String from = message.getHeader(HeaderName.From);
                            // The From header is cut at its last "/", so the dispatched stream
                            // appears to come from the parent of the sending subresource; for
                            // example "a/b/x1" becomes "a/b".
                            from = from.substring(0, from.lastIndexOf("/"));
                            ism.setHeader(HeaderName.From, from);
                            ism.setStreamId(streamId);
                            // The entry is stored before dispatch, so chunks that arrive while the
                            // handler runs already find their stream.
                            inputStreams.put(streamId, ism);
                            
                            ResourceDispatcher.dispatch(new MessageContextImpl(ism, WarpContext.getApplication()), resource.getPath());
                        }
                    }
                    // On "error" the stream is closed without appending this message's data; an
                    // unknown key is ignored.
                    if ("error".equals(streamInfo[0]))
                    {
                        InputStreamMessage failedStream = inputStreams.get(streamId);
                        if (failedStream != null)
                            failedStream.close();
                        return true;
                    }
                    
                    InputStreamMessage inputStreamMessage = inputStreams.get(streamId);
                    // Chunks for a sender that never opened a stream, or whose stream was already
                    // removed, are consumed and dropped.
                    if (inputStreamMessage == null)
                        return true;
                    try
                    {
                        ((WarpInputStream) inputStreamMessage.getInputStream()).putMoreData(message.getData());
                    }
                    catch (ClosedChannelException e)
                    {
                        // The stream has already been closed.
                        inputStreamMessage.close();
                    }
                    // The close happens after the append, so the payload of the final chunk is
                    // still delivered.
                    if ("close".equals(streamInfo[0]))
                        inputStreamMessage.close();
                    return true;
                }
                catch (WarpException e)
                {
                    // A WarpException from the calls above leaves the message unhandled by this
                    // listener.
                    return false;
                }
                
            }
            
            @Override
            public int getWeight()
            {
                return MessageListener.IncomingWeights.RESOURCE_STREAM;
            }
            
            @Override
            public Class expectedMessageType()
            {
                // Every Message type is accepted here; the filtering is done in receiveMessage.
                return Message.class;
            }
        });
        
    }
    
    @Override
    public OutputStreamMessage createOutputStreamMessage(final Message template) throws WarpException
    {
        // Each output stream gets its own new subresource, so its From URI is unique and the
        // receiver keys a separate input stream on it.
        StreamMessageResourceImpl outputResource = (StreamMessageResourceImpl) this.createSubresource().getAsResource(StreamMessageResourceImpl.class);
        
        OutputStreamMessage m = new OutputStreamMessage(outputResource, template);
        
        return m;
    }
    
    /**
     * Removes the stream's entry by its stream id; a requestStreamed subresource removes itself as
     * well, because it existed only for that reply.
     */
    public void removeInputStreamMessage(InputStreamMessage inputStreamMessage)
    {
        this.inputStreams.remove(inputStreamMessage.getStreamId());
        if (isRequestResource)
        {
            this.remove();
        }
    }
    
    @Override
    public InputStreamMessage requestStreamed(Message request) throws WarpException
    {
        // Serves both as the lock and as the result holder shared by the listener thread and the
        // waiting caller.
        final StreamedReply here = new StreamedReply();
        
        StreamMessageResourceImpl r;
        try
        {
            r = (StreamMessageResourceImpl) this.createSubresource().getAsResource(StreamMessageResourceImpl.class);
            r.isRequestResource = true;
            // The reply reaches the subresource either as a status message or as the
            // InputStreamMessage that the subresource's own stream listener dispatches to its
            // path.
            r.addIncomingMessageListener(new AbstractMessageListener()
            {
                @Override
                public boolean receiveMessage(Message message, Resource resource)
                {
                    synchronized (here)
                    {
                        if (message.getStatusCode() > -1)
                            here.error = message;
                        else
                            here.stream = (InputStreamMessage) message;
                        // The notify is made while holding the lock, so the waiting loop below
                        // sees the field that was just set.
                        here.notify();
                    }
                    return true;
                }
            });
            
            // Sending from the subresource addresses the reply to it, which keeps it apart from
            // other requests.
            r.send(request);
        }
        catch (WarpException e)
        {
            e.printStackTrace();
            throw e;
        }
        
        synchronized (here)
        {
            // The fields are checked under the same lock before each wait, so a reply that arrives
            // before the wait is not missed, and a spurious wakeup just waits again.
            while (here.stream == null && here.error == null)
            {
                try
                {
                    here.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // The interrupt flag is restored before the failure is reported to the caller.
                    Thread.currentThread().interrupt();
                    throw new WarpException("Interrupted while waiting for the streamed reply");
                }
            }
        }
        
        if (here.error != null)
        {
            // No stream will ever finish and clean up this subresource, so it is removed here; the
            // error body becomes the exception message.
            r.remove();
            throw new WarpException(here.error.getDataAsUtfString());
        }
        
        // The stream is returned while it may still be filling, and later chunks keep being
        // appended by the subresource's listener.
        return here.stream;
    }
}
