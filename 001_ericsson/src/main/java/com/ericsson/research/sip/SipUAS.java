/*
 * A core that takes incoming requests.
 */
package com.ericsson.research.sip;

public abstract class SipUAS extends SipCore
{
    public abstract void doRequest(SipRequest request);

    protected void doMessage(SipMessage msg)
    {
        if (msg instanceof SipRequest)
            this.doRequest((SipRequest) msg);
    }
}
