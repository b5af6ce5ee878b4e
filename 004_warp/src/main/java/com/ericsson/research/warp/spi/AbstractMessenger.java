package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.Messenger;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.configuration.ServicePropertyName;

/**
 * The messaging of an application: subclasses hand the message on; requests wait for their reply on a temporary resource.
 */
public abstract class AbstractMessenger implements Messenger
{
    protected final WarpApplication application;
    
    public AbstractMessenger(WarpApplication application)
    {
        this.application = application;
    }
    
    protected abstract void sendMessage(Message message) throws WarpException;
    
    protected abstract void processFromField(Message message);
    
    public void send(Message message) throws WarpException
    {
        this.processFromField(message);
        this.sendMessage(message);
    }
    
    public void send(WarpURI peer, String method, byte[] data, String type) throws WarpException
    {
        Message message = new Message(method, peer);
        message.setData(data);
        if (type != null)
            message.setHeader(HeaderName.Content_Type, type);
        this.send(message);
    }
    
    public void sendReply(Message request, int statusCode, byte[] data) throws WarpException
    {
        Message reply = new StatusReplyMessage(request, statusCode);
        reply.setData(data);
        this.send(reply);
    }
    
    public Message request(Message request) throws WarpException
    {
        return this.request(request, null);
    }
    
    public Message request(Message request, Class expectedMessageType) throws WarpException
    {
        SynchronousMessageListener listener = new SynchronousMessageListener(this, this.application.resources.addResource(), expectedMessageType == null ? Message.class : expectedMessageType);
        return listener.send(request).getReply(this.application.descriptor.getServiceProperty(ServicePropertyName.WARP_REQUEST_TIMEOUT, 30000));
    }
    
    public Message request(WarpURI destination) throws WarpException
    {
        return this.request(new Message("GET", destination));
    }
    
    public Message request(WarpURI destination, Class expectedMessageType) throws WarpException
    {
        return this.request(new Message("GET", destination), expectedMessageType);
    }
    
    public void addMessageListener(MessageListener listener, String name)
    {
        this.application.resources.addIncomingMessageListener(listener, name);
    }
    
    public void removeMessageListener(MessageListener listener, String name)
    {
        this.application.resources.removeIncomingMessageListener(listener, name);
    }
}
