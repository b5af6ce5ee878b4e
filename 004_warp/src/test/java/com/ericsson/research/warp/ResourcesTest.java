/*
 * Exercises the resources of a LoopbackApplication: listener order and consumption, removal and
 * the 404 reply, in-order delivery, stream messages, a streamed request that fails, catch-all
 * resources, and request and reply through the messenger. Listeners made by record push what they
 * see into received. next waits up to ten seconds for each item, because deliver dispatches on
 * threads of its own. Messages that leave the application are read from app.outside. JUnit builds
 * a fresh instance for each test, so app and the queue start empty.
 */
package com.ericsson.research.warp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.InputStreamMessage;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.OutputStreamMessage;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.resources.InorderResource;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.api.resources.StreamMessageResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ResourcesTest
{
    private final LoopbackApplication           app      = new LoopbackApplication();
    private final LinkedBlockingQueue<Object>   received = new LinkedBlockingQueue<Object>();
    
    /**
     * Records the message itself when tag is null, otherwise tag plus the UTF body ("late:" and
     * body x give "late:x"). It returns consume, which the dispatch test treats as whether later
     * listeners still get the message.
     */
    private AbstractMessageListener record(final String tag, final int weight, final boolean consume)
    {
        return new AbstractMessageListener() {
            public boolean receiveMessage(Message message, Resource r)
            {
                received.add(tag == null ? message : tag + message.getDataAsUtfString());
                return consume;
            }
            
            public int getWeight()
            {
                return weight;
            }
        };
    }
    
    private Object next() throws InterruptedException
    {
        // A null after ten seconds means the dispatch never arrived, so the test fails instead of
        // hanging.
        Object o = this.received.poll(10, TimeUnit.SECONDS);
        if (o == null)
            fail("nothing received");
        return o;
    }
    
    private static Message post(WarpURI to, String data)
    {
        Message m = new Message("POST", to);
        m.setDataAsUtfString(data);
        return m;
    }
    
    @Test
    public void dispatchesByWeightUntilConsumed() throws Exception
    {
        // addResource takes the path without a leading slash and getResource finds it with one;
        // the same object comes back.
        Resource r = this.app.resources.addResource("a/res");
        assertSame(r, this.app.resources.getResource("/a/res"));
        // Added out of order, yet early(-5) must arrive before late(5), so lower weights run
        // first. Since late consumes, never(9) is not called.
        r.addIncomingMessageListener(record("late:", 5, true));
        r.addIncomingMessageListener(record("never:", 9, false));
        r.addIncomingMessageListener(record("early:", -5, false));
        r.send(post(r.getURI(), "x"));
        assertEquals("early:x", next());
        assertEquals("late:x", next());
        
        // Once the resource is removed, a message to its old URI from another peer gets a 404
        // addressed to that peer's From. The 404 lands in outside because other:peer is not under
        // the base, and no listener fires.
        this.app.resources.removeResource("a/res");
        assertNull(this.app.resources.getResource("a/res"));
        Message m = post(r.getURI(), "y");
        m.setFrom("warp://other:peer/back");
        this.app.deliver(m);
        Message notFound = this.app.outside.poll(10, TimeUnit.SECONDS);
        assertEquals(404, notFound.getStatusCode());
        assertEquals(WarpURI.create("other:peer/back"), notFound.getTo());
        assertNull(this.received.poll());
    }
    
    @Test
    public void inorderResourceDeliversInOrder() throws Exception
    {
        // getResource with a class gives a resource of that type even though none was added; the
        // cast relies on it.
        InorderResource r = (InorderResource) this.app.resources.getResource("in", InorderResource.class);
        r.addIncomingMessageListener(record("", 0, true));
        // Twenty sends in a row must come back as 0 to 19, in order.
        for (int i = 0; i < 20; i++)
            r.send(post(r.getURI(), Integer.toString(i)));
        for (int i = 0; i < 20; i++)
            assertEquals(Integer.toString(i), next());
    }
    
    @Test
    public void streamMessageIsReadThroughItsInputStream() throws Exception
    {
        Resource in = this.app.resources.getResource("in", StreamMessageResource.class);
        in.addIncomingMessageListener(record(null, 0, true));
        StreamMessageResource out = (StreamMessageResource) this.app.resources.getResource("out", StreamMessageResource.class);
        // The stream message goes from out to in. The writes "Hel" and "lo" arrive as one stream,
        // and close ends it, so reading to -1 gives Hello.
        OutputStreamMessage om = out.createOutputStreamMessage(new Message("POST", in.getURI()));
        om.getOutputStream().write("Hel".getBytes());
        om.getOutputStream().write("lo".getBytes());
        om.getOutputStream().close();
        // record(null, ...) queued the message itself, so it can be cast to InputStreamMessage.
        InputStream is = ((InputStreamMessage) next()).getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b = is.read(); b != -1; b = is.read())
            data.write(b);
        assertEquals("Hello", data.toString());
    }
    
    @Test
    public void streamedRequestAnsweredWithAnErrorLeavesNoRequestResource() throws Exception
    {
        // fail answers each request with 500 and body no. sendReply's checked exceptions are
        // rethrown unchecked because receiveMessage declares none.
        this.app.resources.addResource("fail").addIncomingMessageListener(new AbstractMessageListener() {
            public boolean receiveMessage(Message message, Resource r)
            {
                try
                {
                    app.network.sendReply(message, 500, "no".getBytes());
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                return true;
            }
        });
        StreamMessageResource r = (StreamMessageResource) this.app.resources.getResource("a/srv", StreamMessageResource.class);
        try
        {
            // The error reply must surface as a WarpException. Afterwards a/srv must still exist
            // with no subresources left from the request.
            r.requestStreamed(new Message("POST", this.app.descriptor.getBaseURI().appendResource("fail")));
            fail();
        }
        catch (WarpException e)
        {
        }
        assertNotNull(this.app.resources.getResource("a/srv"));
        assertEquals(0, r.getSubresources().size());
    }
    
    @Test
    public void catchAllTakesEverythingBelowIt() throws Exception
    {
        Resource all = this.app.resources.addResource("a/**");
        all.addIncomingMessageListener(record(null, 0, true));
        this.app.deliver(post(this.app.descriptor.getBaseURI().appendResource("a/x/y"), "z"));
        assertEquals("z", ((Message) next()).getDataAsUtfString());
        
        // An x-warp-from below the catch-all, /a/x/y, comes out as test:app/a/x/y. A path outside
        // it, /b/x, makes send throw WarpException.
        Message m = post(WarpURI.create("other:peer"), "reply");
        m.setHeader("x-warp-from", "/a/x/y");
        all.send(m);
        assertEquals(WarpURI.create("test:app/a/x/y"), this.app.outside.poll(10, TimeUnit.SECONDS).getFrom());
        try
        {
            m.setHeader("x-warp-from", "/b/x");
            all.send(m);
            fail();
        }
        catch (WarpException e)
        {
        }
    }
    
    @Test
    public void messengerSendsRepliesAndWaitsForAnswers() throws Exception
    {
        this.app.resources.addResource("echo").addIncomingMessageListener(new AbstractMessageListener() {
            public boolean receiveMessage(Message message, Resource r)
            {
                try
                {
                    app.network.sendReply(message, 200, ("re:" + message.getDataAsUtfString()).getBytes());
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                return true;
            }
        });
        // request blocks until the echo reply comes back through deliver; it carries the
        // listener's status 200 and body re:ping.
        Message reply = this.app.network.request(post(this.app.descriptor.getBaseURI().appendResource("echo"), "ping"));
        assertEquals(200, reply.getStatusCode());
        assertEquals("re:ping", reply.getDataAsUtfString());
        
        // A send to a peer outside the base ends in outside, not in a listener.
        this.app.network.send(post(WarpURI.create("other:peer"), "out"));
        assertEquals("out", this.app.outside.poll(10, TimeUnit.SECONDS).getDataAsUtfString());
    }
}
