/*
 * An Android activity that, on creation, builds a SimpleClient and registers it. Any exception
 * only has its stack trace printed, and activity creation goes on.
 */
package com.ericsson.research.warp.android;

import android.app.Activity;
import android.os.Bundle;

import com.ericsson.research.warp.client.SimpleClient;

public class AndroidTest extends Activity
{
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            SimpleClient sc = new SimpleClient();
            sc.register();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
