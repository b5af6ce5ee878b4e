package com.ericsson.research.warp.api.resources;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;

import java.util.Collection;

/**
 * Represents a resource on another WARP resource.
 * 
 */
public interface Resource {

	public String getName();

	public WarpURI getURI();

	public String getPath();

	public Resource getParent();

	public Resource createSubresource() throws WarpException;

	public Resource createSubresource(String subresourceName) throws WarpException;

	public Collection getSubresources();

	public void removeSubresource(Resource subresource);

	public void removeSubresource(String subresourcePath);

	public void remove();

	public void addIncomingMessageListener(MessageListener listener);

	public void removeIncomingMessageListener(MessageListener listener);

	public void addOutgoingMessageListener(MessageListener listener);

	public void removeOutgoingMessageListener(MessageListener listener);

	public void send(Message message) throws WarpException;
	
	/**
	 * Casts this Resource interface to a predefined resource type.
	 * 
	 * @param targetType	the targeted resource type
	 * @return	the same resource resource casted into another type
	 */
	public Resource getAsResource(Class targetType) throws WarpException;

}
