package com.ericsson.research.warp.spi.resources;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards the calls on a resource proxy to the resource behind it, which getAsResource may swap.
 */
public class ResourceInvocationHandler implements InvocationHandler
{
    private ResourceImpl resource;
    
    public ResourceInvocationHandler(ResourceImpl resource)
    {
        this.resource = resource;
    }
    
    public void setResource(ResourceImpl resource)
    {
        this.resource = resource;
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(this.resource, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
