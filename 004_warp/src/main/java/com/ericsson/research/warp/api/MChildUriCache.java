package com.ericsson.research.warp.api;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of URIs held by soft references, keyed by name.
 * The most recently added URIs are also kept strongly in a fixed-size ring.
 */
class MChildUriCache
{
    private ReferenceQueue removedRefs = new ReferenceQueue();
    private Map            uris        = Collections.synchronizedMap(new HashMap());
    
    private int            lastOnesMax = 0;
    private WarpURI[]      lastOnes    = null;
    private int            lastIndex   = 0;
    
    public MChildUriCache(int lastOnesMax)
    {
        this.lastOnesMax = lastOnesMax;
        this.lastOnes = new WarpURI[this.lastOnesMax];
        this.lastIndex = 0;
    }
    
    public WarpURI get(String key)
    {
        MSoftRef rref = (MSoftRef) this.uris.get(key);
        MSoftRef ref;
        // drop entries whose URIs have been collected
        while ((ref = (MSoftRef) this.removedRefs.poll()) != null)
            this.uris.remove(ref.key);
               
        return rref != null ? (WarpURI) rref.get() : null;
    }
    
    public void put(String key, WarpURI value)
    {
        this.uris.put(key, new MSoftRef(value, this.removedRefs, key));
        this.lastOnes[this.lastIndex++] = value;
        if (this.lastIndex >= this.lastOnesMax)
            this.lastIndex = 0;
    }
}
