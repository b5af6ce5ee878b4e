/*
 * Receives SIP refresh events for subscription requests and only logs the refresh ID, status code
 * and message; the subscription given to either constructor is not stored.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.util.Log;

import javay.microedition.sip.SipRefreshListener;

final class SubscriptionRefreshListener implements SipRefreshListener
{
    private SubscriptionRefreshListener(SubscriptionImpl subscription)
    {
    }

    public final void refreshEvent(int refreshID, int statusCode, String message)
    {
        Log.debug("SipRefreshListenerImpl::refreshEvent() refreshId=" +
        refreshID + ", statusCode=" + statusCode + ", message=" + message);
    }

    /**
     * The marker argument is ignored; this constructor only delegates to the private one.
     */
    SubscriptionRefreshListener(SubscriptionImpl subscription, AccessMarker marker)
    {
        this(subscription);
    }
}
