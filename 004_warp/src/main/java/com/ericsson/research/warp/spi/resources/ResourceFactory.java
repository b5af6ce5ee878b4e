package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.Resource;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ResourceFactory
{
    static Collection types = new LinkedList();
    static Class resourceInternalClass;
    static Class resourceImplClass;
    static Class catchAllResourceImplClass;
    static Class inorderResourceImplClass;
    static Class inorderCatchAllResourceImplClass;
    
    static
    {
        types.add(resourceImplClass == null ? (resourceImplClass = loadClass("com.ericsson.research.warp.spi.resources.ResourceImpl")) : resourceImplClass);
        types.add(catchAllResourceImplClass == null ? (catchAllResourceImplClass = loadClass("com.ericsson.research.warp.spi.resources.CatchAllResourceImpl")) : catchAllResourceImplClass);
        types.add(inorderResourceImplClass == null ? (inorderResourceImplClass = loadClass("com.ericsson.research.warp.spi.resources.InorderResourceImpl")) : inorderResourceImplClass);
        types.add(inorderCatchAllResourceImplClass == null ? (inorderCatchAllResourceImplClass = loadClass("com.ericsson.research.warp.spi.resources.InorderCatchAllResourceImpl")) : inorderCatchAllResourceImplClass);
        try
        {
            types.add(Class.forName("com.ericsson.research.warp.spi.resources.StreamMessageResourceImpl"));
        }
        catch (Throwable t)
        {
        }
    }
    
    static Resource createResource(Collection interfaces, Resource source) throws WarpException
    {
        for (Iterator it = types.iterator(); it.hasNext(); )
        {
            Class type = (Class)it.next();
            boolean matches = true;
            
            for (Iterator it2 = interfaces.iterator(); it2.hasNext(); )
            {
                Class iface = (Class)it2.next();
                while (iface.getEnclosingClass() != null)
                {
                    iface = iface.getEnclosingClass();
                }
                if (!iface.isAssignableFrom(type))
                {
                    matches = false;
                    break;
                }
            }
            
            if (matches)
            {
                try
                {
                    return (Resource) type.getConstructor(resourceInternalClass == null ? (resourceInternalClass = loadClass("com.ericsson.research.warp.spi.resources.ResourceInternal")) : resourceInternalClass).newInstance(new Object[] { source });
                }
                catch (Throwable e)
                {
                    throw new WarpException(e);
                }
            }
        }
        
        throw new WarpException("Could not find a resource conforming to the requirements");
    }
    static Class loadClass(String className)
    {
        try
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError().initCause(e);
            }
        }
        catch (Throwable e)
        {    throw ResourceFactory.rethrow0(e);
        }
    }
    private static <T extends Throwable> RuntimeException rethrow0(Throwable throwable) throws T
{    throw (T) throwable;
}
}
