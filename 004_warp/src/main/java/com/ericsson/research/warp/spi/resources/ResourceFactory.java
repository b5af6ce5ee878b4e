/*
 * Picks and instantiates a resource implementation that satisfies a set of interfaces. Candidate
 * classes are registered once, in a fixed order. createResource returns the first one assignable
 * to every requested interface, built from a source resource through its constructor taking
 * ResourceInternal.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.Resource;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ResourceFactory
{
    static Collection types = new LinkedList();
    
    static
    {
        types.add(ResourceImpl.class);
        types.add(CatchAllResourceImpl.class);
        types.add(InorderResourceImpl.class);
        types.add(InorderCatchAllResourceImpl.class);
        // Registered only when the class can be loaded; any loading failure just leaves it out.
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
                // A nested interface is replaced by its outermost enclosing type before the check.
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
            
            // With an empty interface collection, the first type, ResourceImpl, matches.
            if (matches)
            {
                try
                {
                    return (Resource) type.getConstructor(ResourceInternal.class).newInstance(new Object[] { source });
                }
                catch (Throwable e)
                {
                    throw new WarpException(e);
                }
            }
        }
        
        throw new WarpException("Could not find a resource conforming to the requirements");
    }
}
