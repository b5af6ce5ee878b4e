/*
 * Routes an incoming message through the resource tree to the listeners registered there. The path
 * comes from the message context or from the message's To resource. It loses its query and one
 * trailing slash, and is then matched part by part, starting from the root's children. Incoming
 * listeners of the resources that match the last part are tried in set order until one consumes
 * the message. If none does, or anything fails, a status reply goes back to the sender unless that
 * would answer one error with another.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.MessageContext;
import com.ericsson.research.warp.api.MessageListener;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.WarpContext;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.util.StringUtil;
import com.ericsson.research.warp.util.WarpLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

public class ResourceDispatcher
{
    public static final String DISPATCHER_PATH = "WARP_DISPATCH_PATH";
    
    /**
     * A path stored under DISPATCHER_PATH by an earlier dispatch wins over the To resource. If
     * reading either one throws, the empty path is used instead.
     */
    public static void dispatch(MessageContext mcx)
    {
        String path;
        try
        {
            path = (String) mcx.getContextMap().get(DISPATCHER_PATH);
            if (path == null) path = mcx.getMessage().getTo().getResource();
        }
        catch (Throwable t)
        {
            path = "";
        }
        dispatch(mcx, path);
    }
    
    public static void dispatch(MessageContext mcx, String path)
    {
        Message cause = null;
        String rPath = null;
        try
        {
            // use() is balanced by end() in the finally block, which runs on every exit, including
            // a consuming listener's return.
            mcx.use();
            mcx.getContextMap().put(DISPATCHER_PATH, path);
            
            ResourceInternal root = ((ResourceManagerInternal) WarpContext.getApplication().resources).getRoot();
                        
            // Example: "/a/b/?x=1" becomes rPath "/a/b". An rPath of at most one character, such
            // as "/" after trimming, becomes the single part "".
            int qm = path.indexOf('?');
            if (qm < 0)
                qm = path.length();
            
            rPath = path.substring(0, qm);
            if (rPath.length() > 0 && rPath.charAt(rPath.length() - 1) == '/')
                rPath = rPath.substring(0, rPath.length() - 1);
            
            String[] pathParts = null;
            
            if (rPath.length() > 1)            
                pathParts = StringUtil.split(rPath, '/');
            else
                pathParts = new String[] { "" };
            
            LinkedList nextCandidates;
            LinkedList qualified = new LinkedList();
            
            LinkedList candidates = new LinkedList();
            nextCandidates = new LinkedList(root.getRealObject().getSubresources());

            // Each level keeps every candidate that matches the part, so several resources can
            // qualify, and all their children form the next level. qualified is reset per level,
            // so it ends up holding only the matches of the last part. A level with no match
            // empties it and leads to the 404 below.
            for (int i = 0; i < pathParts.length; i++)
            {
                candidates = nextCandidates;
                nextCandidates = new LinkedList();
                qualified = new LinkedList(); 
                
                for (Iterator it = candidates.iterator(); it.hasNext(); ) 
                {
                    ResourceInternal r = ((ResourceInternal)it.next()).getRealObject();
                    
                    if (r.matches(pathParts[i]))
                    {
                        qualified.add(r);
                        nextCandidates.addAll(r.getSubresources());
                    }
                }
            }
            
            // A listener that compares equal across two qualified resources is kept once in the
            // set and mapped to the resource that comes later in qualified.
            TreeSet listeners = new TreeSet();
            HashMap listenerResources = new HashMap();
            for (Iterator it = qualified.iterator(); it.hasNext(); )
            {
                ResourceInternal r = (ResourceInternal) it.next();
                listeners.addAll(r.getIncomingListeners());
                
                for (Iterator it2 = r.getIncomingListeners().iterator(); it2.hasNext(); )
                {
                    listenerResources.put(it2.next(), r);
                }
            }
            
            for (Iterator it = listeners.iterator(); it.hasNext(); )
            {
                MessageListener listener = (MessageListener)it.next();
                
                Message m = mcx.getMessage();
                
                // Wrap the message in the type the listener expects
                Class c = listener.expectedMessageType();
                // A reflection failure here, such as a missing constructor taking a Message, goes
                // to the catch below.
                if (!c.isAssignableFrom(m.getClass()))
                {
                    m = (Message) c.getConstructor(Message.class).newInstance(new Object[] {m});
                }
                    
                // A true return consumes the message and ends dispatch. AbstractMessageListener
                // also receives the context map, which holds the stored path.
                if (listener instanceof AbstractMessageListener)
                {
                    if (((AbstractMessageListener)listener).receiveMessage(m, (Resource) listenerResources.get(listener), mcx.getContextMap()))
                        return;
                }
                else
                {
                    if (listener.receiveMessage(m, (Resource) listenerResources.get(listener)))
                        return;
                }
            }
            
            // Reached when no listener consumed the message, including when no resource matched at
            // all.
            throw new WarpException("Resource [" + rPath + "] was not found at {" + WarpContext.getApplication().descriptor.getBaseURI() + "}", 404);
        }
        catch (Exception e)
        {
            // Look for a WarpException in the cause chain, falling back to a 500
            Throwable t = e;
            // Example: a wrapper around a 403 WarpException yields 403. A chain without any
            // WarpException is wrapped once as a 500, and that new exception also ends the loop.
            while (!(t instanceof WarpException))
            {
                t = t.getCause();
                if (t == null)
                {
                    t = new WarpException(e, 500);
                }
            }
            
            cause = mcx.getMessage();
            WarpException webEx = (WarpException)t;
            
            // Codes below 400 are not logged.
            if (webEx.getStatusCode() >= 400)
            {
                if (webEx.getStatusCode() >= 500)
                    WarpLogger.log("API.net", Logger.Level.ERROR, webEx);
                else
                {
                    WarpLogger.log("API.net", Logger.Level.DEBUG, Integer.toString(webEx.getStatusCode()), ": ", webEx.getReasonPhrase());
                    WarpLogger.log("API.net", Logger.Level.TRACE, webEx);
                }
            }
            
            // Stops error ping-pong: when the handled message already carries a status of 400 or
            // more, a reply of 300 or more is dropped. For example, a 404 arriving for a path that
            // also fails with 404 is only logged.
            if (cause != null && webEx.getStatusCode() >= 300 && cause.getStatusCode() >= 400)
            {
                WarpLogger.log("API.net", Logger.Level.WARN, "Discarding message to [", cause.getHeader(HeaderName.From), "] because it'd likely cause an infinite loop.", " URL [", cause.getHeader(HeaderName.To), "] returned error ", Integer.toString(webEx.getStatusCode()), " but original message was an error message too (", Integer.toString(cause.getStatusCode()), ").");
                return;
            }
            
            try
            {
                // A failure to send this reply is logged, not rethrown.
                Message reply = new StatusReplyMessage(cause, webEx.getStatusCode());
                if (webEx.getReasonPhrase() != null)
                    reply.setDataAsUtfString(webEx.getReasonPhrase());
                WarpContext.getApplication().network.send(reply);
            }
            catch (Exception e1)
            {
                WarpLogger.log("API.net", Logger.Level.ERROR, "While trying to send a ", Integer.toString(webEx.getStatusCode()), " error to ", mcx.getMessage().getFrom(), " got ", e1);
            }

            return;
        }
        finally
        {
            mcx.end();               
        }
    }
}
