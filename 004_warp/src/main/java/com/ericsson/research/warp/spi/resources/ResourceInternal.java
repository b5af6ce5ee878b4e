/*
 * Extends Resource with what the dispatcher, factory and manager need: the live child map and
 * listener sets, unwrapping a proxy, path-part matching, swizzling and a raw send.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.Resource;

import java.util.HashMap;
import java.util.TreeSet;

public interface ResourceInternal extends Resource
{
    public TreeSet getIncomingListeners();

    public TreeSet getOutgoingListeners();

    public HashMap getChildren();

    public void swizzle(ResourceInternal source);

    public WarpApplication getService();

    public void notifyResourceRemoved();

    public ResourceInternal getRealObject();

    boolean matches(String pathPart);

    public void doSend(Message message) throws WarpException;
}
