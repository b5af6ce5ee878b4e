/*
 * Runs TestClient against a WarpGateway started on free ports (port 0) with one account, with
 * System.out captured so that waitFor can poll the printed text for up to 20 seconds. The
 * WebSocket test drives TestClient.main, checks its printed register, hello and unregister lines,
 * then checks that no non-daemon thread outlives the run. The http tests register through a
 * lifecycle listener that sends Hello to its own resource, unregisters on receipt and records each
 * step in a queue; a wrong password must print an authentication failure and record no
 * registration.
 */
package com.ericsson.research.warp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpConfiguration;
import com.ericsson.research.warp.api.WarpServiceLifecycleListener;
import com.ericsson.research.warp.api.resources.Resource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.warp.WarpGateway;

public class TestClientTest
{
    private static final String GUID = "warp://example:auth/testuser";
    private WarpGateway         gateway;
    private PrintStream         out;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();
    
    @Before
    public void capture()
    {
        this.out = System.out;
        System.setOut(new PrintStream(this.printed, true));
    }
    
    private boolean waitFor(String text) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 20000; !this.printed.toString().contains(text) && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        return this.printed.toString().contains(text);
    }
    
    private void startGateway(String password) throws Exception
    {
        this.gateway = new WarpGateway(0, 0, Collections.singletonMap(GUID, password));
        this.gateway.start();
    }
    
    @After
    public void stopGateway() throws Exception
    {
        System.setOut(this.out);
        System.out.print(this.printed);
        this.gateway.stop();
    }
    
    private static Set<Thread> liveThreads()
    {
        Set<Thread> live = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && !t.isDaemon())
                live.add(t);
        return live;
    }
    
    @Test
    public void testClientRegistersReceivesHelloAndUnregistersOverWebSocket() throws Exception
    {
        startGateway("<password>");
        Set<Thread> before = liveThreads();
        System.setProperty("warp.gateway.config", this.gateway.configUri());
        WarpConfiguration.getDefault().enableTransport("ws");
        TestClient.main(new String[0]);
        assertTrue(waitFor("Unregistered warp://gateway:client1/test"));
        assertTrue(this.printed.toString().contains("Registered warp://gateway:client1/test"));
        assertTrue(this.printed.toString().contains("received Hello"));
        // the JVM would exit: no thread of the job keeps it alive
        Set<Thread> after = liveThreads();
        for (long end = System.currentTimeMillis() + 10000; !before.containsAll(after) && System.currentTimeMillis() < end; after = liveThreads())
            Thread.sleep(50);
        after.removeAll(before);
        assertEquals("[]", after.toString());
    }
    
    private LinkedBlockingQueue<String> runOverHttp(String password) throws Exception
    {
        startGateway(password);
        WarpConfiguration c = WarpConfiguration.getDefault();
        c.setGatewayConfigURI(this.gateway.configUri());
        c.setGUID(GUID);
        c.setPassword("<password>");
        c.enableTransport("http");
        c.disableTransport("ws");
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final TestClient client = new TestClient();
        client.addLifecycleListener(new WarpServiceLifecycleListener() {
            public void serviceRegistered(final WarpApplication app)
            {
                events.add("Registered");
                Resource r = app.resources.addResource("res");
                r.addIncomingMessageListener(new AbstractMessageListener() {
                    public boolean receiveMessage(Message message, Resource resource)
                    {
                        events.add("received " + message.getDataAsUtfString());
                        client.unregister();
                        return true;
                    }
                });
                Message m = new Message("POST", r.getURI());
                m.setDataAsUtfString("Hello");
                try
                {
                    r.send(m);
                }
                catch (Exception e)
                {
                    events.add(e.toString());
                }
            }
            
            public void serviceUnregistered(WarpApplication app)
            {
                events.add("Unregistered");
            }
        });
        client.register();
        if (!"<password>".equals(password))
        {
            assertTrue(waitFor("Failed to authenticate"));
            client.unregister();
        }
        return events;
    }
    
    @Test
    public void clientRegistersReceivesHelloAndUnregistersOverHttp() throws Exception
    {
        LinkedBlockingQueue<String> events = runOverHttp("<password>");
        for (String expected : new String[] { "Registered", "received Hello", "Unregistered" })
            assertEquals(expected, events.poll(20, TimeUnit.SECONDS));
    }
    
    @Test
    public void wrongPasswordLeavesTheClientUnregistered() throws Exception
    {
        assertFalse(runOverHttp("another").contains("Registered"));
    }
}
