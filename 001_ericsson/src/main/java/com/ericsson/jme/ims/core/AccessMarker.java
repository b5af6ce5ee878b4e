/*
 * Declares no members; SubscriptionImpl passes null for it, so only the type matters.
 */
package com.ericsson.jme.ims.core;

final class AccessMarker
{
    /*
    Marker type that selects the package-private constructor of
    SubscriptionRefreshListener.
    */
}
