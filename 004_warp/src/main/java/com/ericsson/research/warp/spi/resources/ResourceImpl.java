/*
 * Implements one node of the resource tree: a name, a parent, a child map and two ordered listener
 * sets. Callers hold a dynamic proxy rather than the object itself. This lets getAsResource swap
 * the implementation behind an existing proxy by building a new object from the old one and
 * swizzling the handler. Paths are derived from the parent chain, and send stamps that path on a
 * message before handing it to the application's network.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpContext;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.resources.CatchAllResource;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.spi.ComparableMessageListener;
import com.ericsson.research.warp.util.WarpLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.UUID;

public class ResourceImpl implements Resource, ResourceInternal
{
    protected String                name              = "UNDEFINED";
    protected Resource           parent            = null;
    protected WarpApplication        service           = null;
    /**
     * Maps child names to the children's proxies, not to the implementation objects.
     */
    protected HashMap           children          = new HashMap();
    protected TreeSet incomingListeners = new TreeSet();
    protected TreeSet outgoingListeners = new TreeSet();
    protected Resource           proxy             = null;
    
    private ResourceImpl()
    {
        this.createProxy();
    }
    
    protected void createProxy()
    {
        // Climbs to the outermost enclosing class. If the reflective lookup of getEnclosingClass
        // throws, the class itself is kept.
        Class c = this.getClass();
        try
        {
            if (Class.class.getMethod("getEnclosingClass") != null)
                while (c.getEnclosingClass() != null)
                {
                    c = c.getEnclosingClass();
                }
        }
        catch (Exception e)
        {
        }
        
        // The proxy gets every interface of that class and of all its superclasses.
        LinkedList ifaces = new LinkedList();
        do
        {
            for (int i = 0; i < c.getInterfaces().length; i++)
            {
                ifaces.add(c.getInterfaces()[i]);
            }
            c = c.getSuperclass();
        }
        while (c != null);
        
        Class[] array = new Class[ifaces.size()];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = (Class) ifaces.get(i);
        }

        this.proxy = (Resource) Proxy.newProxyInstance(this.getClass().getClassLoader(), array, new ResourceInvocationHandler(this));
    }
    
    protected ResourceImpl(WarpApplication service)
    {
        this();
        this.service = service;
        this.name = "VirtualRootResource";
    }
    
    /**
     * Used by ResourceFactory when converting a resource. The new object takes the source's
     * parent, name, service, child map and listener sets from its getters, but builds its own new
     * proxy.
     */
    protected ResourceImpl(ResourceInternal source)
    {
        this();
        this.parent = source.getParent();
        this.name = source.getName();
        this.service = source.getService();
        this.children = source.getChildren();
        this.incomingListeners = source.getIncomingListeners();
        this.outgoingListeners = source.getOutgoingListeners();
    }
    
    /**
     * Runs after the copy constructor. The old proxy's handler is pointed at this object, so
     * existing references reach the new implementation. Then the parent's child entry is replaced
     * with this object's proxy, which requires a parent.
     */
    public void swizzle(ResourceInternal source)
    {
        ResourceInvocationHandler handler = (ResourceInvocationHandler) Proxy.getInvocationHandler(source);
        handler.setResource(this);
        
        ((ResourceInternal)this.getParent()).getChildren().put(this.name, this.proxy);
    }
    
    protected ResourceImpl(String name, Resource parent)
    {
        this(((ResourceInternal) parent).getService());
        if (name == null)
            throw new IllegalArgumentException("Resource name cannot be null");
        this.parent = parent;
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    /**
     * Example: the root gives "/". Its child named "" gives "/" again, because no slash is added
     * after a trailing one. A child "a" below that gives "/a".
     */
    public String getPath()
    {
        if (this.parent != null)
        {
            StringBuffer parentPath = new StringBuffer(this.parent.getPath());
            if (parentPath.charAt(parentPath.length() - 1) != '/')
                parentPath.append("/");
            parentPath.append(this.name);
            return parentPath.toString();
        }
        else
        {
            return "/";
        }
    }
    
    public Resource getParent()
    {
        return this.parent;
    }
    
    public WarpApplication getService()
    {
        return this.service;
    }
    
    /**
     * A duplicate name throws WarpException, which the manager relies on. A child named "**" is
     * converted to a CatchAllResource before being stored.
     */
    public synchronized Resource createSubresource(String name) throws WarpException
    {
        if (this.children.containsKey(name))
        {
            throw new WarpException("A resource with the name " + name + " already exists.");
        }
        Resource r = new ResourceImpl(name, this).getProxy();
        
        if ("**".equals(name))
            r = r.getAsResource(CatchAllResource.class);
        
        this.children.put(name, r);
        
        WarpLogger.log("API.resource", Logger.Level.TRACE, "Resource [", this.name, "] added subresource at handle [", r.getName(), "]");
        
        return r;
    }
    
    public synchronized void removeSubresource(Resource resource)
    {
        this.removeSubresource(resource.getName());
    }
    
    /**
     * The removed child's notifyResourceRemoved hook does nothing in this class.
     */
    public synchronized void removeSubresource(String name)
    {
        ResourceInternal res = (ResourceInternal) this.children.remove(name);
        res.notifyResourceRemoved();
    }
    
    public void notifyResourceRemoved()
    {
        
    }
    
    public void remove()
    {
        ResourceImpl parent = (ResourceImpl) this.getParent();
        if (parent == null)
            throw new IllegalArgumentException("Cannot remove root resource");
        parent.removeSubresource(this.getName());
    }
    
    /**
     * Returns a copy taken under the lock, so the dispatcher can iterate it while children change.
     */
    public synchronized Collection getSubresources()
    {
        return new ArrayList(this.children.values());
    }
    
    /**
     * Protected, so a subclass can add checks before doSend.
     */
    protected void checkMessageBeingSent(Message message) throws WarpException
    {
        message.setHeader(HeaderName.From, this.getPath());
    }
    
    /**
     * Sets the WarpContext application if none is set, then sends without restamping From.
     */
    public void doSend(Message message) throws WarpException
    {
        if (WarpContext.getApplication() == null)
            WarpContext.setApplication(this.service);
        this.getService().network.send(message);
    }
    
    public void send(Message message) throws WarpException
    {
        checkMessageBeingSent(message);
        this.doSend(message);
    }
    
    public WarpURI getURI()
    {
        WarpURI uri = this.getService().descriptor.getBaseURI();
        if (uri != null)
            return uri.appendResource(this.getPath());
        else
            return null;
    }
    
    /**
     * Draws random UUID names until creation succeeds; any failure, not only a name clash, leads
     * to another try.
     */
    public synchronized Resource createSubresource() throws WarpException
    {
        while (true)
        {
            try
            {
                return this.createSubresource(UUID.randomUUID().toString());
            }
            catch (Throwable t)
            {
                
            }
        }
    }
    
    /**
     * Asks ResourceFactory for the first implementation of this class's interfaces plus the
     * requested one, built from this proxy, then swizzles it in. The old proxy stays valid and now
     * reaches the new object.
     */
    public Resource getAsResource(Class resourceType) throws WarpException
    {
        if (resourceType.isInstance(this))
        {
            return this.getProxy();
        }

        ArrayList l = new ArrayList();
        Class[] ifaces = this.getClass().getInterfaces();
        for (int i = 0; i < ifaces.length; i++)
        {
            l.add(ifaces[i]);
        }
        l.add(resourceType);
        
        Resource newResource = ResourceFactory.createResource(l, this.proxy);
        
        ((ResourceInternal) newResource).swizzle((ResourceInternal) this.proxy);
        
        return newResource;
    }
    
    public HashMap getChildren()
    {
        return this.children;
    }

    public Resource getProxy()
    {
        if (this.proxy == null)
            throw new RuntimeException("Null proxy warning... This should NEVER happen or someone screwed up royally.");
        return this.proxy;
    }

    public void addIncomingMessageListener(MessageListener listener)
    {
        this.incomingListeners.add(new ComparableMessageListener(listener));
    }

    public void addOutgoingMessageListener(MessageListener listener)
    {
        this.outgoingListeners.add(new ComparableMessageListener(listener));
    }

    /**
     * Removal wraps the listener again, so it finds the entry only if the new wrapper compares
     * equal to the stored one.
     */
    public void removeIncomingMessageListener(MessageListener listener)
    {
        this.incomingListeners.remove(new ComparableMessageListener(listener));
    }

    public void removeOutgoingMessageListener(MessageListener listener)
    {
        this.outgoingListeners.remove(new ComparableMessageListener(listener));
    }

    /**
     * Returns the live set, not a copy; the dispatcher and the copy constructor use it directly.
     */
    public TreeSet getIncomingListeners()
    {
        return this.incomingListeners;
    }

    public TreeSet getOutgoingListeners()
    {
        return this.outgoingListeners;
    }

    /**
     * Gives the implementation object behind a proxy; the dispatcher uses it while walking the
     * tree.
     */
    public ResourceInternal getRealObject()
    {
        return this;
    }
    
    public boolean matches(String pathPart)
    {
        return this.getName().equals(pathPart);
    }
}
