package com.ericsson.research.warp.api.resources;

/**
 * A resource that forwards all traffic for any path starting with this
 * resource's path.
 * 
 */
public interface PathMatchResource {

}
