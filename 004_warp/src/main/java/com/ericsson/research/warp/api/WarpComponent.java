package com.ericsson.research.warp.api;

/** Component identifiers for the various Warp components. */
public interface WarpComponent
{
    /** Constant identifying the API as a whole. */
    String API = "API";
    
    /** Constant identifying the network subsystem. */
    String API_NET = "API.net";
    
    /** Constant identifying the authentication subsystem. */
    String API_AUTH = "API.auth";
    
    /** Constant identifying the in-order thread subsystem. */
    String API_INORDER = "API.inorder";
    
    /** Constant identifying the resource subsystem. */
    String API_RESOURCE = "API.resource";

    /** Constant identifying the thread pool subsystem */
	String API_THREAD = "API.thread";
}
