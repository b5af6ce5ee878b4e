/*
 * Holds the settings that concrete providers share: the names of the challenge, authorization and
 * secret headers, and whether transient passwords are used. setOption changes these fields, and
 * subclasses read them when they write or read headers. createChallengeForMessage wraps a received
 * message in a 401 reply and lets the subclass's createAuthenticationChallenge fill in the
 * challenge, so a failed check can throw that reply straight back.
 */
package com.ericsson.research.warp.spi.auth;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.session.Session;
import com.ericsson.research.warp.api.session.SessionManagerException;
import com.ericsson.research.warp.util.WarpLogger;

public abstract class AbstractAuthenticationProvider implements AuthenticationProvider
{
    protected String                 authenticationHeaderName = HeaderName.WWWAuthenticate.toString();
    protected String                 authorizationHeaderName  = HeaderName.Authorization.toString();
    protected String                 secretHeaderName         = null;
    protected boolean                useTransientPasswords    = false;
    protected WarpApplication        application;
    
    public AbstractAuthenticationProvider(WarpApplication application)
    {
        this.application = application;
    }
    
    @Override
    public void setOption(AuthenticationOption option, Object value)
    {
        // Options are matched against the shared constant instances. The value is cast to the type
        // listed for the option, so a value of the wrong type throws ClassCastException and a null
        // for UseTransientPasswords throws on unboxing. Unknown options are only logged.
        if (option.equals(AuthenticationOption.AuthenticationChallengeHeaderName))
            this.authenticationHeaderName = (String) value;
        else if (option.equals(AuthenticationOption.AuthenticationResponseHeaderName))
            this.authorizationHeaderName = (String) value;
        else if (option.equals(AuthenticationOption.SecretHeaderName))
            this.secretHeaderName = (String) value;
        else if (option.equals(AuthenticationOption.UseTransientPasswords))
            this.useTransientPasswords = (Boolean) value;
        else
            WarpLogger.log("API.auth", Logger.Level.WARN, "Tried to set an unsupported option on ", this);
    }

    /**
     * Creates a challenge message based on the provided message.
     * 
     * @param message
     *            The message to base our challenge on
     * @param cred
     *            The credentials used to build the challenge
     * @param session
     *            The session the challenge belongs to
     * @return A 401 reply to the provided message carrying the challenge
     * @throws SessionManagerException
     */
    protected Message createChallengeForMessage(Message message, AuthenticationCredentials cred, Session session) throws SessionManagerException
    {
        // The reply is built from the incoming message, and the challenge headers and any
        // transient secret go onto the reply, not onto the request.
        Message challenge = new StatusReplyMessage(message, 401);
        this.createAuthenticationChallenge(challenge, cred, session);
        return challenge;
    }

    
}
