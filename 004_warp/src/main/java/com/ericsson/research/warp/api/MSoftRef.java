/*
 * A SoftReference that remembers the key it was stored under, so a cache can drop that key once
 * the reference is enqueued.
 */
package com.ericsson.research.warp.api;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

class MSoftRef extends SoftReference
{
    public final String key;
    
    public MSoftRef(final WarpURI referent, final ReferenceQueue q, final String key)
    {
        super(referent, q);
        this.key = key;
    }
}
