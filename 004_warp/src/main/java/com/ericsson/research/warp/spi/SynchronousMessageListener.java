package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.Messenger;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.Resource;

/**
 * Message listener that waits on a resource for a single reply to a sent
 * message. The listener returns true as soon as it receives a reply, to keep
 * other listeners from picking up the message.
 */

class SynchronousMessageListener extends AbstractMessageListener
{
	
	private final Resource	resource;
	private final Class	expectedMessageClass;
	private Message				msg;
	private boolean				shouldWait	= true;
	
	/**
	 * Creates a new SynchronousMessageListener on the specified resource.
	 * @param network
	 *            the message network hosting this listener
	 * @param listenerResource
	 *            the network resource used for this listener
	 * @param expectedMessageClass
	 *            the expected class of the reply
	 */
	
	public SynchronousMessageListener(final Messenger network,
	        final Resource listenerResource,
	        final Class expectedMessageClass)
	{
		super(expectedMessageClass);
		
		this.resource = listenerResource;
		this.expectedMessageClass = expectedMessageClass;
		this.resource.addIncomingMessageListener(this);
	}
	
	/**
	 * Sends a message through the listener's resource, and returns the messagelistener.
	 * 
	 * @return the message listener for reply collection
	 */
	
	public SynchronousMessageListener send(final Message m) throws WarpException
	{
		this.resource.send(m);
		return this;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ericsson.research.warp.api.AbstractMessageListener#receiveMessage(com.ericsson.research.warp.api.Message, com.ericsson.research.warp.api.resources.Resource)
	 */
	
	public boolean receiveMessage(final Message message, final Resource r)
	{
		synchronized (this)
		{
			this.msg = message;
			this.shouldWait = false;
			this.notify();
		}
		return true;
	}
	
	/**
	 * Returns the priority of this listener.
	 * 
	 * @return this listener's priority
	 */
	
	public int getWeight()
	{
		return MessageListener.IncomingWeights.API_SESSION;
	}
	
	/**
	 * Gets the reply. This method will not return until a reply has been
	 * received, or a WarpException has been thrown.
	 * 
	 * @param timeout
	 *            the number of milliseconds to wait for an incoming message
	 * @return a Message reply message
	 * @throws WarpException
	 *             if the request timed out or the wait was interrupted
	 */
	
	public Message getReply(final long timeout) throws WarpException
	{
		try
		{
			long startTime = System.currentTimeMillis();
			long endTime = startTime + timeout;
			
			while (this.msg == null)
			{
				long waitTime = endTime - System.currentTimeMillis();
				
				if (waitTime <= 0 && this.shouldWait)
				{
					throw new WarpException("The request timed out.");
				}
				try
				{
					synchronized (this)
					{
						if (this.msg == null)
						{
							this.wait(waitTime);
						}
					}
				}
				catch (final InterruptedException e)
				{
					throw new WarpException("Interrupted while waiting for a reply...", e);
				}
			}
			return this.msg;
		}
		finally
		{
			this.resource.removeIncomingMessageListener(this);
			this.resource.remove();
		}
	}
	
	/**
	 * Gets the resource of this SynchronousMessageListener.
	 */
	
	public Resource getResource()
	{
		return this.resource;
	}
	
	public Class expectedMessageType()
	{
		return this.expectedMessageClass;
	}
	
}
