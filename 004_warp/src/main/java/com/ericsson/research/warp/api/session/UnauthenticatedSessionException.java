package com.ericsson.research.warp.api.session;

import com.ericsson.research.warp.api.Message;

/**
 * Thrown when a message is not (or no longer) authenticated; carries the challenge to send back.
 */
public class UnauthenticatedSessionException extends SessionManagerException
{
    private static final long serialVersionUID = 1L;
    
    private final Message     challenge;
    
    public UnauthenticatedSessionException(Message challenge)
    {
        super("Unauthenticated session");
        this.challenge = challenge;
    }
    
    public Message getChallenge()
    {
        return this.challenge;
    }
}
