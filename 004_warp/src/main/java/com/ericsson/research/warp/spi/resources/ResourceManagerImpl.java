/*
 * Manages an application's resource tree from one root proxy. Lookups walk a path from the root
 * through the child maps, optionally creating missing levels. The add, convert and listener-add
 * methods create what is missing. getResource(path) and the remove methods never create anything.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.ResourceManager;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.util.StringUtil;

public class ResourceManagerImpl implements ResourceManager, ResourceManagerInternal
{
    ResourceInternal rootResource;
    private WarpApplication            service;
    
    public ResourceManagerImpl(WarpApplication warpService)
    {
        this.service = warpService;
        // The root is the proxy of a ResourceImpl with no parent, so its path is "/".
        this.rootResource = (ResourceInternal) (new ResourceImpl(this.service)).getProxy();
    }
        
    /**
     * Adds a randomly named child under the root's child named "". A WarpException becomes an
     * unchecked exception.
     */
    public Resource addResource()
    {
        try
        {
            return this.getResource("/", true).createSubresource();
        }
        catch (WarpException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public Resource addResource(String path)
    {
        return this.getResource(path, true);
    }
    
    public Resource getResource(String path)
    {
        return this.getResource(path, false);
    }
                    
    @SuppressWarnings("unchecked")
    public Resource getResource(String path, boolean create)
    {
        // Every path except "**" gets a leading slash.
        if (!"**".equals(path))
        {
            if (!path.startsWith("/"))
                path = "/" + path;
        }
        
        int qm = path.indexOf('?');
        if (qm <= 0)
            qm = path.length();

        String source = path.substring(0, qm);
        
        
        String[] pathParts = null;
        
        if ("/".equals(source))
            pathParts = new String[] { "" };
        else
            pathParts = StringUtil.split(source, '/');
        
        ResourceInternal current = this.rootResource;
        ResourceInternal next = null;
        
        for (int i = 0; i < pathParts.length; i++)
        {
            String part = pathParts[i];
            // An empty part is looked up only as the first part, which maps to the root's child
            // named "". Later empty parts, from doubled or trailing slashes, are skipped.
            if (part.length() == 0 && next != null)
                continue;
            
            next = (ResourceInternal) current.getChildren().get(part);
            
            if (next == null)
            {
                if (!create)
                    return null;
                try
                {
                    next = (ResourceInternal) current.createSubresource(part);
                }
                catch (WarpException e)
                {
                    // createSubresource throws WarpException for a name that already exists, for
                    // instance one another thread created after the lookup above, so the child is
                    // read again.
                    next = (ResourceInternal) current.getChildren().get(part);
                }
                
                if (next != null)
                {
                    current = next;
                }
                else
                {
                    // If we arrive here, the resource has been removed between
                    // the time we check for it and the time it is created.
                    throw new RuntimeException("If this happens... please look into thread safety.");
                }
            }
            else
            {
                current = next;
            }
        }
        return current;
    }
    
    public void removeResource(Resource resource)
    {
        resource.remove();
    }
    
    /**
     * Creates the path if needed, then converts the resource; the returned resource replaces the
     * earlier one in its parent.
     */
    public Resource getResource(String path, Class iface) throws WarpException
    {
        return this.getResource(path, true).getAsResource(iface);
    }
    
    /**
     * Creates the path if it does not exist yet and returns the resource the listener was added
     * to.
     */
    public Resource addIncomingMessageListener(MessageListener listener, String path)
    {
        Resource r = this.getResource(path, true);
        
        r.addIncomingMessageListener(listener);
        
        return r;
    }
    
    public Resource addOutgoingMessageListener(MessageListener listener, String path)
    {
        Resource r = this.getResource(path, true);
        
        r.addOutgoingMessageListener(listener);
        
        return r;
    }
    
    /**
     * Does nothing when the path does not exist.
     */
    public void removeIncomingMessageListener(MessageListener listener, String path)
    {
        Resource r = this.getResource(path);
        
        if (r != null)
            r.removeIncomingMessageListener(listener);
    }

    public void removeOutgoingMessageListener(MessageListener listener, String path)
    {
        Resource r = this.getResource(path);
        
        if (r != null)
            r.removeOutgoingMessageListener(listener);
    }
    
    /**
     * Returns the removed resource, or null when the path does not exist; nothing is created.
     */
    public Resource removeResource(String path)
    {
        Resource r = this.getResource(path);
        
        if (r != null)
            r.remove();
        
        return r;
    }

    public ResourceInternal getRoot()
    {
        return this.rootResource;
    }
}
