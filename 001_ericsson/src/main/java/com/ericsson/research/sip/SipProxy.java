/*
 * Abstract SipCore subtype whose toString returns "SipProxy"; its record-route, supervision and
 * proxy-target setters have empty bodies.
 */
package com.ericsson.research.sip;

import com.ericsson.research.sip.address.URI;

public abstract class SipProxy extends SipCore
{
    public String toString()
    {
        return "SipProxy";
    }

    public void setRecordRoute(boolean recordRoute)
    {
    }

    public void setSupervised(boolean supervised)
    {

    }

    public void proxyTo(URI proxyRoute)
    {

    }
}
