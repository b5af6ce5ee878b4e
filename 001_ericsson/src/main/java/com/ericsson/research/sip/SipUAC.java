/*
 * A core that sends requests and takes their responses; requests arriving on its connections go
 * to its user agent server.
 */
package com.ericsson.research.sip;

public abstract class SipUAC extends SipCore
{
    public abstract void doResponse(SipResponse response);

    protected void doMessage(SipMessage msg)
    {
        if (msg instanceof SipResponse)
            this.doResponse((SipResponse) msg);
        else if (this.getUAS() != null)
            this.getUAS().doMessage(msg);
    }
}
