package com.ericsson.research.warp.spi.auth;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.session.Session;
import com.ericsson.research.warp.api.session.SessionManagerException;

public interface AuthenticationProvider
{
    public abstract void setOption(AuthenticationOption option, Object value);

    public abstract void createAuthenticationChallenge(Message message, AuthenticationCredentials cred, Session session);

    public abstract void checkMessageAuthentication(Message message, AuthenticationCredentials cred, Session session) throws SessionManagerException;

    /**
     * Computes the digest response based on the challenge
     * 
     * @param authHeader
     *            The challenge header
     * @param actualMethod
     *            The method of the request being authorized
     * @param uri
     *            The uri of the request being authorized
     * @param username
     *            The user name to authenticate as
     * @param password
     *            The password of the user
     * @param nonceCount
     *            The nonce count to use
     * @return The authorization header value, or null on failure
     */
    public abstract String computeAuthenticationResponse(String authHeader, String actualMethod, String uri, String username, String password, int nonceCount);

}
