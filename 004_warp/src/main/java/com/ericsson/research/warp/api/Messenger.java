package com.ericsson.research.warp.api;

import java.io.IOException;

/**
 * Interface describing the common functionality of message senders and receivers.
 */
public interface Messenger
{
    
    /**
     * Sends a message
     * 
     * @param message
     *            The message to send
     * @throws WarpException
     */
    public void send(Message message) throws WarpException;
    
    /**
     * Utility method to create a message and send it immediately.
     * 
     * @param peer
     *            The peer to whom the message should be sent
     * @param method
     *            The WARP method to use when sending
     * @param data
     *            Any data that should be attached to the message
     * @param type
     *            The type of the attached data
     * @throws WarpException
     *             If the message couldn't be sent or if an error occurred during transport
     * @throws IOException
     */
    public void send(WarpURI peer, String method, byte[] data, String type) throws WarpException, IOException;
    
    /**
     * Utility method to create a reply to a message.
     * 
     * @param request
     *            The request to reply to
     * @param statusCode
     *            The status code of the response
     * @param data
     *            Any data that should be added to the message
     * @throws WarpException
     *             If the message couldn't be sent or if an error occurred during transport
     * 
     * @throws IOException
     */
    public void sendReply(Message request, int statusCode, byte[] data) throws WarpException, IOException;
    
    /**
     * Sends a request and waits for a reply synchronously.
     * <p>
     * <strong>NOTE!</strong><br/>
     * This method should only ever be invoked on WarpClients running in their own threads. If you call this on a
     * thread processing Warp messages
     * (e.g. from a MessageListener), it will block for all servlets that does not run inside their own threads. On
     * messages processing higher priority than
     * the client, it will not block at all but return immediately.
     * 
     * @param request
     *            The request to send
     * @return The reply <code>Message</code> containing the return code and any data.
     */
    public Message request(Message request) throws WarpException, IOException;
    
    /**
     * Sends a request and waits for a reply synchronously, allowing for the expected reply class to be defined.
     * <p>
     * <strong>NOTE!</strong><br/>
     * This method should only ever be invoked on WarpClients running in their own threads. If you call this on a
     * thread processing Warp messages
     * (e.g. from a MessageListener), it will block for all servlets that does not run inside their own threads. On
     * messages processing higher priority than
     * the client, it will not block at all but return immediately. This behavior can be changed by passing <code>null</code> as the expectedMessageType.
     * 
     * @param request
     *            The request to send
     * @param expectedMessageType
     *            The expected message reply class to return, or <code>null</code> to use the default Message class.
     * @return The reply <code>Message</code> containing the return code and any data.
     */
    public Message request(Message request, Class expectedMessageType) throws WarpException, IOException;
    
    /**
     * Sends a request and waits for a reply synchronously.
     * <p>
     * <strong>NOTE!</strong><br/>
     * This method should only ever be invoked on WarpClients running in their own threads. If you call this on a
     * thread processing Warp messages
     * (e.g. from a MessageListener), it will block for all servlets that does not run inside their own threads. On
     * messages processing higher priority than
     * the client, it will not block at all but return immediately.
     * 
     * @param destination
     *            The destination of the request
     * @return The reply <code>Message</code> containing the return code and any data.
     */
    public Message request(WarpURI destination) throws WarpException, IOException;
    
    /**
     * Sends a request and waits for a reply synchronously, allowing for the expected reply class to be defined.
     * <p>
     * <strong>NOTE!</strong><br/>
     * This method should only ever be invoked on WarpClients running in their own threads. If you call this on a
     * thread processing Warp messages
     * (e.g. from a MessageListener), it will block for all servlets that does not run inside their own threads. On
     * messages processing higher priority than
     * the client, it will not block at all but return immediately. This behavior can be changed by passing <code>null</code> as the expectedMessageType.
     * 
     * @param destination
     *            The destination of the request
     * @param expectedMessageType
     *            The expected message reply class to return, or <code>null</code> to use the default Message class.
     * @return The reply <code>Message</code> containing the return code and any data.
     */
    public Message request(WarpURI destination, Class expectedMessageType) throws WarpException, IOException;
    
    /**
     * Adds a <code>MessageListener</code> to any incoming messages.
     * 
     * @param listener
     *            the listener to add.
     * @param name
     *            the name of the listener to add.
     * @throws WarpException
     */
    void addMessageListener(MessageListener listener, String name) throws WarpException;
    
    /**
     * Removes a <code>MessageListener</code> from incoming messages.
     * 
     * @param listener
     *            the listener to remove.
     * @throws WarpException
     */
    void removeMessageListener(MessageListener listener, String name) throws WarpException;
}
