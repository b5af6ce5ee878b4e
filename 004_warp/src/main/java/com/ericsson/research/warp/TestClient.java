package com.ericsson.research.warp;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.AbstractWarpClient;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpConfiguration;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpServiceLifecycleListener;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.util.WarpLogger;

public class TestClient extends AbstractWarpClient
{
    
    public TestClient()
    {
        super("test");
    }
    
    public static void main(String[] args) throws WarpException
    {
        WarpLogger.setDefaultLogLevel(Logger.Level.TRACE);
        WarpConfiguration c = WarpConfiguration.getDefault();
        c.setGatewayConfigURI(System.getProperty("warp.gateway.config", "http://localhost:8080/Core-Gateway-View/warp/config.properties"));
        c.setGUID("warp://example:auth/testuser");
        c.setPassword("<password>");
        c.disableTransport("http");
        c.disableTransport("wss");
        
        // create a warp client
        final TestClient test = new TestClient();
        // add a lifecycle listener to get registered events on
        test.addLifecycleListener(new WarpServiceLifecycleListener()
        {
            
            public void serviceRegistered(final WarpApplication warpApplication)
            {
                // this gets called when the client is registered
                System.out.println("Registered " + warpApplication.descriptor.getBaseURI());
                // start a thread that will send a message then wait for it before unregistering again
                new Thread() {
                    
                    public void run()
                    {
                        // create a resource
                        Resource r = warpApplication.resources.addResource("res");
                        // add a listener to the resource to get incoming messages
                        r.addIncomingMessageListener(new AbstractMessageListener() {
                            
                            public boolean receiveMessage(Message message, Resource resource)
                            {
                                // print out the message received
                                System.out.println("received " + new String(message.getData()));
                                // unregister the test client
                                test.unregister();
                                // acknowledge that we handled it
                                return true;
                            }
                            
                        });
                        try
                        {
                            // sleep for 3 seconds before sending
                            Thread.sleep(3000);
                            // create a message
                            Message m = new Message("POST", r.getURI());
                            m.setDataAsUtfString("Hello");
                            
                            // and send it to the resource
                            r.send(m);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            
            public void serviceUnregistered(WarpApplication warpService)
            {
                System.out.println("Unregistered " + warpService.descriptor.getBaseURI());
            }
            
        });
        // register the client
        test.register();
        // the lifecycle listener now gets the callbacks that lead to sending a message,
        // receiving it on the resource and finally unregistering the client
        
    }
    
}
