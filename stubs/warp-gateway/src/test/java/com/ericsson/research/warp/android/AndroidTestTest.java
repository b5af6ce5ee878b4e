package com.ericsson.research.warp.android;

import static org.junit.Assert.assertTrue;

import com.ericsson.research.warp.api.WarpConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.warp.WarpGateway;

@RunWith(RobolectricTestRunner.class)
public class AndroidTestTest
{
    @Test
    public void activityRegistersItsSimpleClient() throws Exception
    {
        WarpGateway gateway = new WarpGateway(0, 0, Collections.singletonMap("warp://example:auth/android", "secret"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            gateway.start();
            WarpConfiguration c = WarpConfiguration.getDefault();
            c.setGatewayConfigURI(gateway.configUri());
            c.setGUID("warp://example:auth/android");
            c.setPassword("secret");
            Robolectric.buildActivity(AndroidTest.class).create();
            for (long end = System.currentTimeMillis() + 20000; !printed.toString().contains(" registered as ") && System.currentTimeMillis() < end;)
                Thread.sleep(50);
        }
        finally
        {
            System.setOut(out);
            System.out.print(printed);
            gateway.stop();
        }
        assertTrue(printed.toString().contains("Warp gateway: warp://example:auth/android registered as warp://gateway:client1/"));
    }
}
