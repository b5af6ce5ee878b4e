package com.ericsson.research.warp.spi.transport.http;

import com.ericsson.research.warp.api.EncapsulatedMessage;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger.Level;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.spi.RequestEngine;
import com.ericsson.research.warp.spi.WarpCoreInternal;
import com.ericsson.research.warp.spi.transport.WarpTransport;
import com.ericsson.research.warp.util.ByteArrayMessageConverter;
import com.ericsson.research.warp.util.WarpLogger;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * The HTTP transport: messages are POSTed marshalled; a long poll (GET) tied to X-Warp-UAId brings the gateway's messages.
 */
public class HTTPTransport implements WarpTransport
{
    private static final String    COMPONENT = "HTTP";
    
    private final WarpCoreInternal core;
    private final Map<String, String> headers = Collections.singletonMap(HeaderName.WarpUAId.toString(), UUID.randomUUID().toString());
    private String                 uri;
    private volatile Thread        poller;
    private volatile boolean       closed    = false;
    
    public HTTPTransport(String uri, WarpCoreInternal core)
    {
        this.uri = uri;
        this.core = core;
    }
    
    public void setUri(String uri)
    {
        this.uri = uri;
    }
    
    public synchronized void register(Message message)
    {
        if (this.closed || this.poller == null || !this.poller.isAlive())
        {
            this.closed = false;
            this.poller = new Thread("Warp HTTP poll") {
                public void run()
                {
                    HTTPTransport.this.poll();
                }
            };
            this.poller.start();
        }
        this.authorize(message);
    }
    
    private void poll()
    {
        while (!this.closed && this.poller == Thread.currentThread())
        {
            try
            {
                EncapsulatedMessage reply = (EncapsulatedMessage) RequestEngine.makeRequest(URI.create(this.uri), "GET", null, EncapsulatedMessage.class, this.headers);
                if (reply.getStatusCode() >= 300)
                    throw new WarpException("Poll answered " + reply.getStatusCode(), reply.getStatusCode());
                if (reply.getEncapsulatedMessage() != null && !this.closed)
                    this.core.notifyMessage(reply.getEncapsulatedMessage());
            }
            catch (WarpException e)
            {
                if (!this.closed)
                {
                    WarpLogger.log(COMPONENT, Level.WARN, "Polling [", this.uri, "] failed ", e);
                    this.close();
                }
            }
        }
    }
    
    public void authorize(Message message)
    {
        try
        {
            this.send(message);
        }
        catch (IOException e)
        {
            WarpLogger.log(COMPONENT, Level.WARN, "Cannot post to [", this.uri, "] ", e);
        }
    }
    
    public void send(Message message) throws IOException
    {
        try
        {
            Message reply = RequestEngine.makeRequest(URI.create(this.uri), "POST", ByteArrayMessageConverter.marshall(message), EncapsulatedMessage.class, this.headers);
            if (reply.getStatusCode() >= 300)
                throw new IOException("Post answered " + reply.getStatusCode());
        }
        catch (WarpException e)
        {
            throw new IOException(e);
        }
    }
    
    public synchronized void close()
    {
        if (this.closed)
            return;
        this.closed = true;
        if (this.poller != null)
            this.core.notifyTransportClose(this);
    }
}
