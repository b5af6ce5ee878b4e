package com.ericsson.research.warp.spi.transport.ws;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger.Level;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.TransportableMessage;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.spi.WarpCoreInternal;
import com.ericsson.research.warp.spi.transport.WarpTransport;
import com.ericsson.research.warp.util.WarpLogger;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The WebSocket transport (ws and wss): each binary frame is one TransportableMessage (type byte + marshalled message).
 */
public class WSTransport implements WarpTransport
{
    private static final String    COMPONENT = "WS";
    
    private final WarpCoreInternal core;
    private String                 uri;
    private volatile WebSocketClient socket;
    
    public WSTransport(String uri, WarpCoreInternal core)
    {
        this.uri = uri;
        this.core = core;
    }
    
    /**
     * The frame type of a message the client sends.
     */
    public static byte typeOf(Message message)
    {
        if ("REGISTER".equals(message.getMethod()))
            return TransportableMessage.REGISTER;
        if ("DELETE".equals(message.getMethod()))
            return TransportableMessage.DELETE;
        if (message.getHeader(HeaderName.Authorization) != null)
            return TransportableMessage.CHALLENGE_RESPONSE;
        return TransportableMessage.REQUEST;
    }
    
    public void setUri(String uri)
    {
        this.uri = uri;
    }
    
    public synchronized void register(final Message message)
    {
        if (this.socket != null && this.socket.isOpen())
        {
            this.authorize(message);
            return;
        }
        if (this.socket != null)
            this.socket.close();
        this.socket = new WebSocketClient(URI.create(this.uri)) {
            public void onOpen(ServerHandshake handshake)
            {
                if (WSTransport.this.isCurrent(this))
                    WSTransport.this.authorize(message);
                else
                    this.close();
            }
            
            public void onMessage(String text)
            {
            }
            
            public void onMessage(ByteBuffer bytes)
            {
                try
                {
                    byte[] frame = new byte[bytes.remaining()];
                    bytes.get(frame);
                    TransportableMessage m = TransportableMessage.parse(frame);
                    if (m.getType() != TransportableMessage.KEEP_ALIVE)
                        WSTransport.this.core.notifyMessage(m);
                }
                catch (WarpException e)
                {
                    WarpLogger.log(COMPONENT, Level.WARN, "Dropped an unreadable frame ", e);
                }
            }
            
            public void onClose(int code, String reason, boolean remote)
            {
                WarpLogger.log(COMPONENT, Level.DEBUG, "Closed [", WSTransport.this.uri, "] ", reason);
                if (WSTransport.this.isCurrent(this))
                    WSTransport.this.core.notifyTransportClose(WSTransport.this);
            }
            
            public void onError(Exception e)
            {
                WarpLogger.log(COMPONENT, Level.WARN, "Error on [", WSTransport.this.uri, "] ", e);
            }
        };
        this.socket.connect();
    }
    
    public void authorize(Message message)
    {
        try
        {
            this.send(message);
        }
        catch (IOException e)
        {
            WarpLogger.log(COMPONENT, Level.WARN, "Cannot send to [", this.uri, "] ", e);
        }
    }
    
    public synchronized void send(Message message) throws IOException
    {
        if (this.socket == null || !this.socket.isOpen())
            throw new IOException("Not connected to " + this.uri);
        this.socket.send(new TransportableMessage(typeOf(message), message).getBytes());
    }
    
    public synchronized void close()
    {
        if (this.socket != null)
            this.socket.close();
    }
    
    private boolean isCurrent(WebSocketClient client)
    {
        return this.socket == client;
    }
}
