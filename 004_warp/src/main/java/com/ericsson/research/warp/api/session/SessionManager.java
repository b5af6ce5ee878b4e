/*
 * Declares how an incoming Message is mapped to its Session, how a Session is tested against a
 * SessionSecurityLevel, and how a challenge Message is built in reply to a request. Each operation
 * has overloads that add a security level, then an authentication type and an encryption type.
 */
package com.ericsson.research.warp.api.session;

import com.ericsson.research.warp.api.Message;

import java.util.Collection;

/**
 * Finds, checks and challenges the sessions that incoming messages belong to.
 */
public interface SessionManager
{
    public Message createSessionChallenge(Message request) throws UnsupportedOperationException, SessionManagerException;
    
    public Message createSessionChallenge(Message request, String authenticationType) throws UnsupportedOperationException, SessionManagerException;
    
    public Message createSessionChallenge(Message request, String authenticationType, String encryptionType) throws SessionManagerException;
    
    public boolean isValid(Session session);
    
    public boolean isValid(Session session, SessionSecurityLevel securityLevel);
    
    /**
     * UnauthenticatedSessionException extends SessionManagerException, so a caller catching both
     * must catch it first to reach its challenge.
     */
    public Session sessionForMessage(Message message) throws SessionManagerException, UnauthenticatedSessionException;
    
    public Session sessionForMessage(Message message, SessionSecurityLevel securityLevel) throws SessionManagerException, UnauthenticatedSessionException;
    
    public Session sessionForMessage(Message message, SessionSecurityLevel securityLevel, String authenticationType, String encryptionType) throws SessionManagerException,
            UnauthenticatedSessionException;
    
    public Collection<Session> sessions();
}
