package com.ericsson.research.warp.api.resources;

/**
 * A resource that allows receiving of streamed messages.
 * 
 */
public interface StreamResource {

}
