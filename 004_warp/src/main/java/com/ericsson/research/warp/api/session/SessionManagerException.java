/*
 * Checked exception for session manager failures; UnauthenticatedSessionException extends it.
 */
package com.ericsson.research.warp.api.session;

public class SessionManagerException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public SessionManagerException(String message)
    {
        super(message);
    }
    
    public SessionManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
