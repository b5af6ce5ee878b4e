/*
 * Username and password pair that providers read when building challenges.
 */
package com.ericsson.research.warp.spi.auth;

public interface AuthenticationCredentials
{
    public String getUsername();
    
    public String getPassword();

}
