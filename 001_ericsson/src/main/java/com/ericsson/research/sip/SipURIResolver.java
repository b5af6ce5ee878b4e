/*
 * Turns a request URI into the URI the request is sent to.
 */
package com.ericsson.research.sip;

import com.ericsson.research.sip.address.URI;

public interface SipURIResolver
{
    URI resolveURI(URI uri);
}
