package com.ericsson.research.warp.api.resources;

/**
 * A resource that receives and forwards all message traffic that does not match
 * any other resources.
 * 
 */
public interface CatchAllResource extends Resource {

}
