/*
 * Runs a WarpApplication with no network: the anonymous messenger turns each message given to
 * sendMessage into bytes and back, then hands it to deliver. deliver dispatches messages aimed
 * below the base URI through ResourceDispatcher on a new thread, and queues every other one in
 * outside for tests to read.
 */
package com.ericsson.research.warp;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.spi.AbstractMessenger;
import com.ericsson.research.warp.spi.MessageContextImpl;
import com.ericsson.research.warp.spi.StandardOutLogger;
import com.ericsson.research.warp.spi.resources.ResourceDispatcher;
import com.ericsson.research.warp.spi.resources.ResourceManagerImpl;
import com.ericsson.research.warp.util.ByteArrayMessageConverter;
import com.ericsson.research.warp.util.WarpTask;

import java.util.concurrent.LinkedBlockingQueue;

/** Test helper: an application whose messages to itself go through the wire format and the dispatcher; others are queued. */
public class LoopbackApplication extends WarpApplication
{
    /**
     * Filled by deliver, which may run on a dispatch thread, so tests poll it with a timeout.
     */
    public final LinkedBlockingQueue<Message> outside = new LinkedBlockingQueue<Message>();
    
    public LoopbackApplication()
    {
        // Set first, because the logger, the resource manager and processFromField all read it.
        this.descriptor = new ServiceDescriptor(getClass().getName(), "test", "app", null, null, null);
        this.logger = new StandardOutLogger(this.descriptor);
        this.resources = new ResourceManagerImpl(this);
        this.network = new AbstractMessenger(this) {
            protected void processFromField(Message message)
            {
                // A from header that starts with a slash becomes a URI under the base, e.g. /a/x/y
                // gives test:app/a/x/y; other values leave From as it is.
                String from = message.getHeader("x-warp-from");
                if (from != null && from.startsWith("/"))
                    message.setFrom(descriptor.getBaseURI().appendResource(from));
            }
            
            protected void sendMessage(Message message) throws WarpException
            {
                // The round trip makes every loopback send pass through the byte format.
                deliver(ByteArrayMessageConverter.unmarshall(ByteArrayMessageConverter.marshall(message)));
            }
        };
    }
    
    public void deliver(final Message message)
    {
        final WarpURI base = this.descriptor.getBaseURI();
        if (!message.getTo().isSubResourceOf(base))
        {
            this.outside.add(message);
            return;
        }
        // Dispatching on a thread of its own lets deliver return at once instead of running
        // listeners on the sender's thread.
        new Thread(new WarpTask(this) {
            public void perform()
            {
                ResourceDispatcher.dispatch(new MessageContextImpl(message, LoopbackApplication.this), message.getTo().getResource());
            }
        }).start();
    }
    
    public void register()
    {
    }
    
    public void unregister()
    {
    }
}
