/*
 * Identifies a subscription by Call-ID, tag and event.
 */
package com.ericsson.research.sip;

final class SubscriptionId
{
    private final String id;

    SubscriptionId(String callId, String tag, String event)
    {
        this.id = callId + ";" + tag + ";" + event;
    }

    String getSubscriptionId()
    {
        return this.id;
    }
}
