/*
 * Implements digest authentication over Warp messages for both server and client. On the server,
 * createAuthenticationChallenge stores a DigestSession in the session under DIGEST_SESSION_VALUE,
 * holding the user hash and the current nonce, and writes the challenge header.
 * checkMessageAuthentication reads that state back, parses the client's header and recomputes the
 * expected response, answering failures with an UnauthenticatedSessionException that carries a
 * fresh challenge. On the client, computeAuthenticationResponse turns a received challenge into an
 * authorization header. All of these share one MessageDigest and the private header parser.
 */
package com.ericsson.research.warp.spi.auth.digest;

import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.session.Session;
import com.ericsson.research.warp.api.session.SessionManagerException;
import com.ericsson.research.warp.api.session.UnauthenticatedSessionException;
import com.ericsson.research.warp.spi.auth.AbstractAuthenticationProvider;
import com.ericsson.research.warp.spi.auth.AuthenticationCredentials;
import com.ericsson.research.warp.util.Base64;
import com.ericsson.research.warp.util.RSAUtil;
import com.ericsson.research.warp.util.StringUtil;
import com.ericsson.research.warp.util.WarpLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class DigestProvider extends AbstractAuthenticationProvider
{
    public static final String     DIGEST_SESSION_VALUE               = "com.ericsson.research.warp.auth.digest.session";
    public static final String     DIGEST_WINDOW_SIZE_PROPERTY        = "authentication-digest-window-size";
    public static final int        DIGEST_DEFAULT_WINDOW_SIZE         = 32;
    /**
     * One MD5 instance keeps state between update and digest, so the public methods are
     * synchronized. Each hash either starts with reset or follows a completed digest(), which also
     * resets it.
     */
    private final MessageDigest    digester;
    private final SecureRandom     random                             = new SecureRandom();

    public DigestProvider(WarpApplication application) throws NoSuchAlgorithmException
    {
        super(application);
        
        this.digester = MessageDigest.getInstance("MD5");
    }
    
    

    /**
     * The DigestSession, and with it the username, realm, password and stored hash, is created
     * only on the first call for a session. Later calls reuse it and only issue a new nonce, so
     * cred is ignored once the session value exists.
     */
    public synchronized void createAuthenticationChallenge(Message message, AuthenticationCredentials cred, Session session)
    {
        // create an authentication instance for the session
        DigestSession digestSession = (DigestSession) session.getValue(DIGEST_SESSION_VALUE);

        if (digestSession == null)
        {
            // DIGEST_DEFAULT_WINDOW_SIZE is passed as the default when the service property is
            // looked up.
            digestSession = new DigestSession(application.descriptor.getServiceProperty(DIGEST_WINDOW_SIZE_PROPERTY, DIGEST_DEFAULT_WINDOW_SIZE));
            // reset the variables for the session are needed
            digestSession.setUsername(cred.getUsername());
            digestSession.setRealm(application.descriptor.getBaseURI().toString());
            String pass;
            if (useTransientPasswords)
            {
                // A transient password is the hex form of an MD5 over the time and a random long.
                // The client only receives it encrypted, further down.
                pass = "Password" + System.currentTimeMillis() + this.random.nextLong();
                byte[] password = this.digester.digest(StringUtil.toUtfBytes(pass));
                pass = RSAUtil.toHexString(password);
            }
            else
            {
                pass = cred.getPassword();
            }
            digestSession.setPassword(pass);
            digestSession.setOpaque(digestSession.getPassword());
            // The stored hash is the hex text of MD5(username ":" realm ":" password), kept as UTF
            // bytes because that is the form the response hash consumes.
            this.digester.reset();
            this.digester.update(StringUtil.toUtfBytes(digestSession.getUsername()));
            this.digester.update((byte) ':');
            this.digester.update(StringUtil.toUtfBytes(digestSession.getRealm()));
            this.digester.update((byte) ':');
            this.digester.update(StringUtil.toUtfBytes(digestSession.getPassword()));
            digestSession.setAuthHash(StringUtil.toUtfBytes(RSAUtil.toHexString(this.digester.digest())));
            digestSession.setQop("auth");
        }

        // The flag is read before it is cleared. A challenge issued right after a nonce mismatch
        // or a rejected count therefore reports stale="true" once, and later challenges report
        // false.
        boolean stale = digestSession.isStale();
        // if the session is stale, clear the flag; a new nonce is issued in every case
        digestSession.setStale(false);
        {
            //generate a secret phrase
            String seed = "Warp Secret Sauce" + System.currentTimeMillis() + session.getGuid();
            // the new nounce to send out
            String time = Long.toString(System.currentTimeMillis());
            // The nonce is the millisecond digits followed by the 16-byte MD5 of the seed, then
            // Base64 encoded. For example, a 13-digit time gives a 29-byte array. The digits are
            // ASCII, so their UTF length equals time.length().
            byte arr[] = new byte[16 + time.length()];
            byte rv[]  = this.digester.digest(StringUtil.toUtfBytes(seed));
            
            System.arraycopy(StringUtil.toUtfBytes(time), 0, arr, 0, StringUtil.toUtfBytes(time).length);
            System.arraycopy(rv, 0, arr, StringUtil.toUtfBytes(time).length, rv.length);
            
            String nonce = Base64.encodeBytes(arr);
            digestSession.setNonce(nonce);
        }
        // set the changes back into the session
        session.setValue(DIGEST_SESSION_VALUE, digestSession);

        // update the message to the current status
        StringBuffer buf = new StringBuffer("Digest");
        // The header takes the form Digest realm="...", qop="auth", nonce="...", stale="false".
        // The client's parseDigestResponse can read it because it starts with "Digest " and every
        // value is quoted.
        buf.append(" realm=\"");
        buf.append(digestSession.getRealm());
        buf.append("\", ");
        buf.append("qop=\"");
        buf.append(digestSession.getQop());
        buf.append("\", ");
        buf.append("nonce=\"");
        buf.append(digestSession.getNonce());
        buf.append("\", ");
        buf.append("stale=\"");
        buf.append(Boolean.toString(stale));
        buf.append("\"");
        
        message.setHeader(this.authenticationHeaderName, buf.toString());
        
        // With transient passwords the client cannot know the password. It is therefore
        // RSA-encrypted with the session's public key and sent as a hex header, or as the body
        // when no secret header name is set.
        if (this.useTransientPasswords)
        {
            byte[] secret = RSAUtil.encrypt(StringUtil.toUtfBytes(digestSession.getPassword()), session.getPublicKey());
            if (this.secretHeaderName != null)
                message.setHeader(this.secretHeaderName, RSAUtil.toHexString(secret));
            else
                message.setData(secret);
        }
    }

    /**
     * Returns normally on success. Each recoverable failure throws UnauthenticatedSessionException
     * wrapping a new 401 challenge, which also replaces the stored nonce. An unsupported qop
     * instead throws a plain SessionManagerException with no challenge.
     */
    public synchronized void checkMessageAuthentication(Message message, AuthenticationCredentials cred, Session session) throws SessionManagerException
    {
        DigestSession digestSession = (DigestSession) session.getValue(DIGEST_SESSION_VALUE);
        String authHeader = message.getHeader(this.authorizationHeaderName);
        DigestResponse response;

        // A missing or blank header is the usual first request; its challenge creates the
        // DigestSession.
        if ((authHeader == null) || (authHeader.trim().length() == 0))
        {
            // if there is no digest information, then throw a session not authorized exception.
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        }
        // parse the authentication header down to its constituent parts
        try
        {
            response = parseDigestResponse(authHeader);
        }
        catch (SessionManagerException e1)
        {
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        }
        // check the authentication type
        if (!"auth".equals(response.qop))
        {
            throw new SessionManagerException("Invalid authentication type (" + response.qop + ")");
        }
        // This check comes after the qop check, so a foreign qop without a stored session still
        // gets the plain exception.
        if (digestSession == null)
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        // if the nonce is different, then something is wrong
        if (!digestSession.getNonce().equals(response.nonce))
        {
            // the nonce is stale, so force the creation of a new one
            digestSession.setStale(true);
            // set the fact that the nonce is stale for the next use
            session.setValue(DIGEST_SESSION_VALUE, digestSession);
            // The client sent a nonce other than the current one. The stale flag saved above makes
            // the new challenge say stale="true".
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        }
        // nc is parsed as hexadecimal, so "0000000a" becomes 10. A non-hex value gets an ordinary
        // challenge, while a count that DigestSession rejects is treated like a stale nonce.
        try
        {
            // check to see if the current nonce is still in the window operation
            digestSession.expireNonceCount(Integer.parseInt(response.nonceCount, 16));
        }
        catch (NumberFormatException e)
        {
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        }
        catch (SessionManagerException e)
        {
            digestSession.setStale(true);
            session.setValue(DIGEST_SESSION_VALUE, digestSession);
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        }
        // Stored again so that any change expireNonceCount made is kept, even when the hash
        // comparison below fails.
        session.setValue(DIGEST_SESSION_VALUE, digestSession);
        // if we get here everything is fine, so move on to the actual comparison of response data
        String a2 = message.getMethod() + ":" + response.uri;
        // HA2 is the hex MD5 of method ":" uri, using the uri from the client's header and not one
        // taken from the message.
        byte[] tmp =  this.digester.digest(StringUtil.toUtfBytes(a2));
        byte[] hash2 = StringUtil.toUtfBytes(RSAUtil.toHexString(tmp));

        this.digester.reset();

        // The expected response is hex MD5(storedHash ":" nonce ":" nc ":" cnonce ":" qop ":"
        // HA2), with nc and cnonce taken verbatim from the header, the same formula
        // computeAuthenticationResponse uses.
        this.digester.update(digestSession.getAuthHash());
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.nonce));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.nonceCount));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.clientNonce));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.qop));
        this.digester.update((byte) ':');
        this.digester.update(hash2);

        byte[] expectedResponse = this.digester.digest();
        String expectedResponseString = RSAUtil.toHexString(expectedResponse);
        WarpLogger.log("API.auth", Logger.Level.TRACE, "Expected: ", expectedResponseString);
        WarpLogger.log("API.auth", Logger.Level.TRACE, "Received: ", response.response);
        // check the response we got with the one that we expected
        if ((response.response == null) || !MessageDigest.isEqual(StringUtil.toUtfBytes(expectedResponseString), StringUtil.toUtfBytes(response.response)))
        {
            // Reached when the response field is missing or its hex text differs from the expected
            // text in any byte, letter case included.
            WarpLogger.log("API.auth", Logger.Level.DEBUG, "Authentication failed for message; generating challenge");
            WarpLogger.log("API.auth", Logger.Level.DEBUG, "Expected: " + expectedResponseString + " , actual value: " + response.response);
            throw new UnauthenticatedSessionException(createChallengeForMessage(message, cred, session));
        }
    }

    /**
     * Client side: the challenge goes through the same parser, so it must start with "Digest " and
     * quote every value. Returns null when parsing fails.
     */
    public synchronized String computeAuthenticationResponse(String authHeader, String actualMethod, String uri, String username, String password, int nonceCount)
    {
        DigestResponse response;
        try
        {
            response = parseDigestResponse(authHeader);
        }
        catch (SessionManagerException e)
        {
            WarpLogger.log(Logger.Level.WARN, "Something went wrong in the digest response parser ", e);
            return null;
        }
        // overwrite the username with the given one
        response.username = username;
        // This first hash equals the server's stored hash when the username, the challenge realm
        // and the password all agree.
        this.digester.reset();
        this.digester.update(StringUtil.toUtfBytes(response.username));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.realm));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(password));
        // create the initial authorization hash
        final byte[] auth;
        final byte[] hash2;
        auth = StringUtil.toUtfBytes(RSAUtil.toHexString(this.digester.digest()));
        // create the method and uri sub hash
        String a2 = actualMethod + ":" + uri;
        byte[] tmp = this.digester.digest(StringUtil.toUtfBytes(a2));
        hash2 = StringUtil.toUtfBytes(RSAUtil.toHexString(tmp));
        // update the other data
        response.nonceCount = Integer.toHexString(nonceCount);
        // The count set just above is unpadded lowercase hex, so 10 becomes "a", and the server
        // parses it back with radix 16. The client nonce is the current millisecond count.
        response.clientNonce = Long.toString(System.currentTimeMillis());
        response.uri = uri;
        // reset the original digest and create the authentication response hash
        this.digester.reset();
        this.digester.update(auth);
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.nonce));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.nonceCount));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.clientNonce));
        this.digester.update((byte) ':');
        this.digester.update(StringUtil.toUtfBytes(response.qop));
        this.digester.update((byte) ':');
        this.digester.update(hash2);
        byte[] responseArray = this.digester.digest();
        response.response = RSAUtil.toHexString(responseArray);
        // Both inserts go at position 0, so "Digest" ends up before the space, giving Digest
        // username="...",realm="...", and so on.
        return response.getAuthString().insert(0, " ").insert(0, "Digest").toString();
    }

    /**
     * Checks the prolog, then reads name="value" pairs until no bytes remain. Unknown names are
     * skipped, and fields absent from the header stay null.
     */
    private static DigestResponse parseDigestResponse(String authHeader) throws SessionManagerException
    {
        ByteArrayInputStream stream = new ByteArrayInputStream(StringUtil.toUtfBytes(authHeader));
        parseProlog(stream);
        DigestResponse response = new DigestResponse();
        while (stream.available() > 0)
        {
            String token = parseToken(stream);
            if ("username".equals(token))
                response.username = parseQuotedString(stream);
            else if ("realm".equals(token))
                response.realm = parseQuotedString(stream);
            else if ("nonce".equals(token))
                response.nonce = parseQuotedString(stream);
            else if ("uri".equals(token))
                response.uri = parseQuotedString(stream);
            else if ("qop".equals(token))
                response.qop = parseQuotedString(stream);
            else if ("nc".equals(token))
                response.nonceCount = parseQuotedString(stream);
            else if ("cnonce".equals(token))
                response.clientNonce = parseQuotedString(stream);
            else if ("response".equals(token))
                response.response = parseQuotedString(stream);
            else if ("opaque".equals(token))
                response.opaque = parseQuotedString(stream);
            else if ("stale".equals(token))
                response.stale = parseQuotedString(stream);
            else
                // skip the value of an unknown token so that parsing moves on
                parseQuotedString(stream);
        }
        return response;
    }

    /**
     * Skips to the first double quote and returns every character up to the next one, then
     * consumes input through the following comma or to the end. Each byte is appended as one char,
     * so multi-byte UTF-8 characters are not rebuilt. Fails if either quote is missing.
     */
    private static String parseQuotedString(InputStream stream) throws SessionManagerException
    {
        try
        {
            int b;
            // read until the beginning of the quoted string
            while (((b = stream.read()) != -1) && (b != '"'))
                ;
            if (b != '"')
                throw new SessionManagerException("Could not find beginning of quoted string");
        }
        catch (IOException e)
        {
            throw new SessionManagerException("Failure while trying to parse a quoted string", e);
        }
        StringBuffer sb = new StringBuffer();
        try
        {
            // read until the end of the quoted string
            int b;
            while ((b = stream.read()) != -1)
            {
                if (b == '"')
                {
                    // skip up to and including the separating comma
                    while (((b = stream.read()) != -1) && (b != ','))
                        ;
                    return sb.toString();
                }
                sb.append((char) b);
            }
            throw new SessionManagerException("Could not find end of quoted string");
        }
        catch (IOException e)
        {
            throw new SessionManagerException("Failure while trying to parse a quoted string", e);
        }
    }

    /**
     * Reads a field name up to '=', dropping spaces, tabs and newlines wherever they occur, so " n
     * c" gives "nc". Running out of input first is an error, so text after the last comma with no
     * '=', such as trailing spaces, fails the whole parse.
     */
    private static String parseToken(InputStream stream) throws SessionManagerException
    {
        StringBuffer output = new StringBuffer();
        try
        {
            int b;
            while ((b = stream.read()) != -1)
            {
                switch(b) {
                case ' ':
                case '\t':
                case '\n':
                    break; //Ignore whitespace before the token
                case '=':
                    return output.toString(); //If we find an equal sign, we have an answer
                default:
                    output.append((char) b); //If it is something else, we have a legal character
                    break;
                }
            }
        }
        catch (IOException e)
        {
            throw new SessionManagerException("Failure while trying to parse a header token", e);
        }
        throw new SessionManagerException("Parsing loop exited without successfully parsing a token");
    }

    /**
     * Skips leading spaces, tabs and newlines, then requires the next seven bytes to be exactly
     * "Digest ", capital D and trailing space included. An empty header leaves b at -1 and fails.
     */
    private static void parseProlog(InputStream stream) throws SessionManagerException
    {
        int b;
        try
        {
            // skip leading whitespace
            while (((b = stream.read()) != -1) && ((b == '\t') || (b == '\n') || (b == ' ')))
                ;
        }
        catch (IOException e1)
        {
            throw new SessionManagerException("Exception while reading prolog", e1);
        }
        byte[] bytes = new byte[7];
        bytes[0] = (byte) b;
        try
        {
            // read may return fewer bytes than asked for, so the loop advances by n until all
            // seven slots are filled.
            for (int i = 1, n; i < 7; i += n)
                if ((n = stream.read(bytes, i, 7 - i)) < 0)
                    throw new SessionManagerException("Prolog did not match expected string");
        }
        catch (IOException e)
        {
            throw new SessionManagerException("Failed to parse authentication header", e);
        }
        if (!Arrays.equals(bytes, StringUtil.toUtfBytes("Digest ")))
            throw new SessionManagerException("Prolog did not match expected string");
    }

}
