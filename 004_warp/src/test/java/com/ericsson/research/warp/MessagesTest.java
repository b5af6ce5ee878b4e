/*
 * Checks the message layer without an application: WarpURI parsing, normalising and nesting; the
 * byte round trip of TransportableMessage for a request and a status reply; and XmlMessage
 * carrying the lookup objects LSQuery and PublishedServiceDescriptors. Each round trip builds a
 * value, encodes it with getBytes, parses it back and compares.
 */
package com.ericsson.research.warp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.TransportableMessage;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.XmlMessage;
import com.ericsson.research.warp.api.configuration.ServicePropertyName;
import com.ericsson.research.warp.api.lookup.LSQuery;
import com.ericsson.research.warp.api.lookup.PublishedServiceDescriptor;
import com.ericsson.research.warp.api.lookup.PublishedServiceDescriptors;

import java.util.Collections;

import org.junit.Test;

public class MessagesTest
{
    @Test
    public void warpUriParsesAndNestsResources()
    {
        // The input mixes case, a trailing slash and a query. The expected string has host and
        // authority in lower case and no trailing slash, and the next URI shows that the scheme
        // may be left out.
        WarpURI u = WarpURI.create("warp://Example:Auth/a/b/?x=1");
        assertEquals("warp://example:auth/a/b?x=1", u.toString());
        assertEquals("/a/b", u.getResource());
        WarpURI base = WarpURI.create("example:auth/a");
        assertTrue(u.isSubResourceOf(base));
        assertFalse(base.isSubResourceOf(u));
        assertFalse(u.isSubResourceOf(WarpURI.create("example:other/a")));
        // Nesting goes by path segment: /ab is not below /a, even though the string starts with
        // it.
        assertFalse(WarpURI.create("example:auth/ab").isSubResourceOf(base));
        assertEquals(WarpURI.create("warp://example:auth/a/c"), base.appendResource("/c"));
    }
    
    @Test
    public void messageSurvivesTheWireFormat() throws Exception
    {
        Message m = new Message("POST", WarpURI.create("warp://example:auth/res"));
        m.setFrom("warp://example:gw/x");
        // A non-ASCII header value and a body holding CR, LF, a zero byte and a colon; the
        // assertions expect headers and body back byte for byte after the parse.
        m.setHeader("X-Film", "Pelíšky");
        m.setData(new byte[] { 'a', '\r', '\n', 0, ':' });
        TransportableMessage t = TransportableMessage.parse(new TransportableMessage(TransportableMessage.REQUEST, m).getBytes());
        assertEquals(TransportableMessage.REQUEST, t.getType());
        assertEquals(m.getHeaders(), t.getHeaders());
        assertArrayEquals(m.getData(), t.getData());
        assertEquals("POST", t.getMethod());
        
        // A status reply built from the parsed request is addressed to that request's From. After
        // the wire round trip, its UTF body reads back as the reason phrase.
        StatusReplyMessage reply = new StatusReplyMessage(t, 404);
        reply.setDataAsUtfString("gone");
        assertEquals("gone", TransportableMessage.parse(new TransportableMessage(TransportableMessage.RESPONSE, reply).getBytes()).getReasonPhrase());
        assertEquals(WarpURI.create("warp://example:gw/x"), reply.getTo());
    }
    
    @Test
    public void xmlMessageCarriesLookupObjects() throws Exception
    {
        LSQuery q = new LSQuery();
        // The tree is or(SERVICE_NAME = tickets, load < 3). After the round trip,
        // root.con.right.rel.key reaches the second expression's key, load.
        q.setRoot(q.or(q.expr(ServicePropertyName.SERVICE_NAME, "=", "tickets"), q.expr("load", "<", "3")));
        PublishedServiceDescriptor d = new PublishedServiceDescriptor();
        d.setServiceProperty(ServicePropertyName.SERVICE_NAME, "tickets");
        
        XmlMessage m = new XmlMessage("POST", WarpURI.create("example:lookup"));
        m.setXMLData(q, LSQuery.class);
        // The parsed TransportableMessage is wrapped again as an XmlMessage so that getObject can
        // unmarshal its body into the given class.
        LSQuery q2 = new XmlMessage(TransportableMessage.parse(new TransportableMessage(TransportableMessage.REQUEST, m).getBytes())).getObject(LSQuery.class);
        assertEquals("load", q2.getRoot().con.right.rel.key);
        
        // The same message gets a new XML body, and this round trip must yield the descriptor set.
        m.setXMLData(new PublishedServiceDescriptors(Collections.singleton(d)), PublishedServiceDescriptors.class);
        PublishedServiceDescriptors ds = new XmlMessage(TransportableMessage.parse(new TransportableMessage(TransportableMessage.REQUEST, m).getBytes())).getObject(PublishedServiceDescriptors.class);
        assertEquals("tickets", ds.getDescriptors().get(0).getServiceProperty(ServicePropertyName.SERVICE_NAME));
    }
}
