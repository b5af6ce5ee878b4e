package com.ericsson.research.warp.spi.auth;

public class AuthenticationOption
{
    /**
     * Set to indicate whether passwords should be transient. If set to true, a random password is generated for the session and sent, encrypted with the
     * session's public key, in the challenge. If set to false, the password of the given credentials is used.
     * 
     * <p>
     * Type: Boolean
     * </p>
     * 
     * Default value: false
     */
    public static final AuthenticationOption UseTransientPasswords             = new AuthenticationOption();

    /**
     * The name of the header on which the authentication challenge is set.
     * 
     * <p>
     * Type: String
     * </p>
     * 
     * Default value: HeaderName.WWWAuthenticate
     */
    public static final AuthenticationOption AuthenticationChallengeHeaderName = new AuthenticationOption();

    /**
     * The name of the header from which the client's authentication response is read.
     * 
     * <p>
     * Type: String
     * </p>
     * 
     * Default value: HeaderName.Authorization
     */
    public static final AuthenticationOption AuthenticationResponseHeaderName  = new AuthenticationOption();

    /**
     * By default, transient passwords are sent in a body of the challenge message. With this configuration option, it is possible to instead set the password as
     * a header in the same message response.
     * 
     * <p>
     * Type: String
     * </p>
     * 
     * Default value: null (meaning that the password is sent in the body).
     */
    public static final AuthenticationOption SecretHeaderName                  = new AuthenticationOption();
}
