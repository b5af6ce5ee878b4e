package com.ericsson.research.warp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.research.warp.api.AbstractMessageListener;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.api.session.Session;
import com.ericsson.research.warp.api.session.SessionManagerException;
import com.ericsson.research.warp.api.session.SessionSecurityLevel;
import com.ericsson.research.warp.api.session.UnauthenticatedSessionException;
import com.ericsson.research.warp.spi.auth.AuthenticationOption;
import com.ericsson.research.warp.spi.auth.digest.DigestProvider;
import com.ericsson.research.warp.spi.auth.digest.DigestSession;
import com.ericsson.research.warp.spi.session.SessionImpl;
import com.ericsson.research.warp.spi.session.SessionManagerImpl;
import com.ericsson.research.warp.util.ByteArrayMessageConverter;
import com.ericsson.research.warp.util.RSAUtil;
import com.ericsson.research.warp.util.StringUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AuthTest
{
    private static Message answer(String challenge, String password, int nc) throws Exception
    {
        Message m = new Message("POST", WarpURI.create("example:gw"));
        m.setHeader(HeaderName.Authorization, new DigestProvider(null).computeAuthenticationResponse(challenge, "POST", "warp://example:auth/u", "warp://example:auth/u", password, nc));
        return m;
    }
    
    @Test
    public void digestAcceptsTheRightAnswerOnce() throws Exception
    {
        DigestProvider server = new DigestProvider(new LoopbackApplication());
        SessionImpl session = new SessionImpl("secret");
        session.setLuid("warp://example:auth/u");
        Message challenge = new Message();
        server.createAuthenticationChallenge(challenge, session, session);
        String header = challenge.getHeader(HeaderName.WWWAuthenticate);
        
        server.checkMessageAuthentication(answer(header, "secret", 1), session, session);
        for (Message wrong : new Message[] { answer(header, "secret", 1), answer(header, "wrong", 2) })
            try
            {
                server.checkMessageAuthentication(wrong, session, session);
                fail();
            }
            catch (UnauthenticatedSessionException e)
            {
                header = e.getChallenge().getHeader(HeaderName.WWWAuthenticate);
                assertEquals(401, e.getChallenge().getStatusCode());
            }
        // a new nonce; counts go as hex: 40 then 20 lie within the window of 32
        server.checkMessageAuthentication(answer(header, "secret", 40), session, session);
        server.checkMessageAuthentication(answer(header, "secret", 20), session, session);
    }
    
    @Test
    public void digestLetsAClientAnsweringAgainWithCountOneBackIn() throws Exception
    {
        DigestProvider server = new DigestProvider(new LoopbackApplication());
        SessionImpl session = new SessionImpl("secret");
        session.setLuid("warp://example:auth/u");
        Message challenge = new Message();
        server.createAuthenticationChallenge(challenge, session, session);
        String header = challenge.getHeader(HeaderName.WWWAuthenticate);
        server.checkMessageAuthentication(answer(header, "secret", 1), session, session);
        try
        {
            server.checkMessageAuthentication(answer(header, "secret", 1), session, session);
            fail();
        }
        catch (UnauthenticatedSessionException e)
        {
            header = e.getChallenge().getHeader(HeaderName.WWWAuthenticate);
        }
        assertTrue(header.contains("stale=\"true\""));
        server.checkMessageAuthentication(answer(header, "secret", 1), session, session);
    }
    
    @Test
    public void transientPasswordInAHeaderDecryptsToTheSessionPassword() throws Exception
    {
        final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        DigestProvider server = new DigestProvider(new LoopbackApplication());
        server.setOption(AuthenticationOption.UseTransientPasswords, true);
        server.setOption(AuthenticationOption.SecretHeaderName, "x-secret");
        SessionImpl session = new SessionImpl("id") {
            public PublicKey getPublicKey()
            {
                return keys.getPublic();
            }
        };
        session.setLuid("warp://example:auth/u");
        Message challenge = new Message();
        server.createAuthenticationChallenge(challenge, session, session);
        String header = ByteArrayMessageConverter.unmarshall(ByteArrayMessageConverter.marshall(challenge)).getHeader("x-secret");
        RSAPrivateKey key = (RSAPrivateKey) keys.getPrivate();
        byte[] password = RSAUtil.fromHexString(RSAUtil.decrypt(RSAUtil.fromHexString(header), key.getPrivateExponent().toString(16), key.getModulus().toString(16)));
        assertEquals(((DigestSession) session.getValue(DigestProvider.DIGEST_SESSION_VALUE)).getPassword(), StringUtil.toUtfString(password));
    }
    
    @Test
    public void sessionManagerChecksCertificatesPerLevel() throws Exception
    {
        final List<Certificate> certs = new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(getClass().getResourceAsStream("/certs.pem")));
        final LoopbackApplication app = new LoopbackApplication();
        final int[] served = { 0, 0 };
        for (final String path : new String[] { "cert/client", "cert/other", "certificate" })
            app.resources.addResource(path).addIncomingMessageListener(new AbstractMessageListener() {
                public boolean receiveMessage(Message message, Resource r)
                {
                    try
                    {
                        int i = path.equals("certificate") ? 1 : path.endsWith("client") ? 0 : 2;
                        served[i == 1 ? 1 : 0]++;
                        app.network.sendReply(message, 200, certs.get(i).getEncoded());
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                    return true;
                }
            });
        SessionManagerImpl sessions = new SessionManagerImpl(app);
        Message m = new Message("POST", WarpURI.create("test:app/service"));
        m.setFrom("warp://test:app/client/x");
        m.setHeader(HeaderName.WarpAuthorization, "CERT warp://test:app/cert/client");
        
        Session s = sessions.sessionForMessage(m, SessionSecurityLevel.NONE);
        assertEquals(WarpURI.create("example:auth/testuser"), s.getGuid());
        for (SessionSecurityLevel level : new SessionSecurityLevel[] { SessionSecurityLevel.CERTIFICATE_VALID, SessionSecurityLevel.CERTIFICATE_MATCHES, SessionSecurityLevel.DEFAULT, SessionSecurityLevel.CA_VERIFIED })
            assertNotNull(sessions.sessionForMessage(m, level));
        assertEquals(1, served[0]);
        assertTrue(sessions.isValid(s, SessionSecurityLevel.CERTIFICATE_REFRESHED));
        assertEquals(2, served[0]);
        
        // the same extensions signed by another key than the authority's
        m.setHeader(HeaderName.WarpAuthorization, "CERT warp://test:app/cert/other");
        assertFalse(sessions.isValid(sessions.sessionForMessage(m, SessionSecurityLevel.CERTIFICATE_MATCHES)));
        for (String from : new String[] { "warp://test:app/client/x", "warp://test:app/intruder" })
            try
            {
                m.setFrom(from);
                sessions.sessionForMessage(m, SessionSecurityLevel.DEFAULT);
                fail();
            }
            catch (SessionManagerException e)
            {
            }
    }
}
