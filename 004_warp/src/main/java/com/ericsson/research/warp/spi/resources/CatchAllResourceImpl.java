/*
 * Provides a resource that matches every path and polices the From header of messages sent from
 * it. The constructor names it "**" and registers its own proxy under that name, and matches
 * accepts any path. Sending goes through a static check that the in-order catch-all variant also
 * calls, so both kinds of catch-all apply the same sender rules.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.resources.CatchAllResource;
import com.ericsson.research.warp.api.resources.Resource;

public class CatchAllResourceImpl extends ResourceImpl implements CatchAllResource
{
    public CatchAllResourceImpl(ResourceInternal source)
    {
        super(source);
        this.name = "**";
        this.children.put(this.name, this.proxy);
    }
    
    public boolean matches(String path)
    {
        return true;
    }
    
    /**
     * Rejects a missing or blank From. For an absolute From, it requires the From to extend this
     * resource's path minus its last two characters. A From that WarpURI cannot parse is rewritten
     * into a path under that same prefix.
     */
    protected static void checkMessageBeingSentImpl(Resource source, Message msg) throws WarpException
    {
        String from = msg.getHeader(HeaderName.From);
        if (from == null || from.trim().length() == 0)
            throw new WarpException("You must specify a sender address when sending from a catch-all resource");
        from = from.trim();
        if (from.charAt(0) == '/')
        {
            String catchAllPath = source.getPath();
            catchAllPath = catchAllPath.substring(0, catchAllPath.length() - 2);
            if (catchAllPath.length() < from.length() && from.startsWith(catchAllPath))
            {
                return;
            }
            else
            {
                // Catch illegal paths not within the range of this catch all
                // resource
                throw new WarpException("Cannot send a message with absolute from path of [" + from + "] from a catch-all resource at path [" + catchAllPath + "].");
            }
        }
        else
        {
            try
            {
                WarpURI.create(from);
                // Catch valid URI paths
            }
            catch (Exception e)
            {
                // Replace broken URI from paths with proper URI paths
                String catchAllPath = source.getPath();
                // With the same path, a trimmed From of "x" that fails to parse becomes "/a/b/x".
                catchAllPath = catchAllPath.substring(0, catchAllPath.length() - 2) + from;
                msg.setHeader(HeaderName.From, catchAllPath);
            }
        }
    }
    
    @Override
    public void checkMessageBeingSent(Message msg) throws WarpException
    {
        CatchAllResourceImpl.checkMessageBeingSentImpl(this, msg);
    }
    
}
