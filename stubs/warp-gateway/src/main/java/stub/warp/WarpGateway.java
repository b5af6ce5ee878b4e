// Stand-in for the Warp gateway, the server that 004_warp's clients register with (it can't be had).
// It serves the gateway configuration over HTTP and speaks the ws and http transports' side: REGISTER, Digest
// challenge checked by the project's own DigestProvider against the accounts given at start, 200; routing by
// destination address between registered clients, 404 for an unknown one, DELETE ending a registration.

package stub.warp;

import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.StatusReplyMessage;
import com.ericsson.research.warp.api.TransportableMessage;
import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;
import com.ericsson.research.warp.api.session.SessionManagerException;
import com.ericsson.research.warp.api.session.UnauthenticatedSessionException;
import com.ericsson.research.warp.spi.auth.digest.DigestProvider;
import com.ericsson.research.warp.spi.session.SessionImpl;
import com.ericsson.research.warp.spi.transport.ws.WSTransport;
import com.ericsson.research.warp.util.ByteArrayMessageConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WarpGateway
{
    public static final String CONFIG_PATH = "/Core-Gateway-View/warp/config.properties";
    public static final String HTTP_PATH   = "/Core-Gateway-View/warp/http";
    
    /** One client's link: a WebSocket or an HTTP user agent. */
    abstract static class Link
    {
        WarpURI     guid;
        WarpURI     warpId;
        SessionImpl session;
        
        abstract void deliver(Message m);
    }
    
    static class HttpLink extends Link
    {
        final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        
        void deliver(Message m)
        {
            this.queue.add(m);
        }
    }
    
    private final Map<String, String>       accounts;
    private final Map<String, HttpLink>      httpLinks = new ConcurrentHashMap<String, HttpLink>();
    private final Map<WarpURI, Link>         clients   = new ConcurrentHashMap<WarpURI, Link>();
    private final DigestProvider             digest;
    private final HttpServer                 http;
    private final ExecutorService            executor  = Executors.newCachedThreadPool(r -> {
                                                           Thread t = new Thread(r, "Warp gateway http");
                                                           t.setDaemon(true);
                                                           return t;
                                                       });
    private final WebSocketServer            ws;
    private final CountDownLatch             wsStarted = new CountDownLatch(1);
    private int                              next      = 0;
    
    public WarpGateway(int httpPort, int wsPort, Map<String, String> accounts) throws Exception
    {
        this.accounts = accounts;
        WarpApplication self = new WarpApplication() {
            public void register()
            {
            }
            
            public void unregister()
            {
            }
        };
        self.descriptor = new ServiceDescriptor(null, "gateway", "digest", null, null, null);
        this.digest = new DigestProvider(self);
        
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        this.http.setExecutor(this.executor);
        this.ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            public void onStart()
            {
                WarpGateway.this.wsStarted.countDown();
            }
            
            public void onOpen(final WebSocket conn, ClientHandshake handshake)
            {
                conn.setAttachment(new Link() {
                    void deliver(Message m)
                    {
                        if (conn.isOpen())
                            conn.send(new TransportableMessage(m.getStatusCode() == -1 ? TransportableMessage.REQUEST : m.getStatusCode() == 401 ? TransportableMessage.CHALLENGE : TransportableMessage.RESPONSE, m).getBytes());
                    }
                });
            }
            
            public void onMessage(WebSocket conn, String text)
            {
            }
            
            public void onMessage(WebSocket conn, ByteBuffer bytes)
            {
                byte[] frame = new byte[bytes.remaining()];
                bytes.get(frame);
                try
                {
                    TransportableMessage m = TransportableMessage.parse(frame);
                    WarpGateway.this.onMessage(conn.<Link> getAttachment(), m.getType(), m);
                }
                catch (Exception e)
                {
                    System.out.println("Warp gateway: dropped a frame: " + e);
                }
            }
            
            public void onClose(WebSocket conn, int code, String reason, boolean remote)
            {
                WarpGateway.this.end(conn.<Link> getAttachment());
            }
            
            public void onError(WebSocket conn, Exception e)
            {
                System.out.println("Warp gateway: " + e);
            }
        };
        this.ws.setReuseAddr(true);
        this.http.createContext(CONFIG_PATH, ex -> {
            String base = "127.0.0.1:" + this.http.getAddress().getPort();
            reply(ex, 200, "text/plain", ("http=http://" + base + HTTP_PATH + "\nws=ws://127.0.0.1:" + this.ws.getPort() + "/\n").getBytes());
        });
        this.http.createContext(HTTP_PATH, this::onHttp);
    }
    
    public void start() throws InterruptedException
    {
        this.http.start();
        this.ws.start();
        if (!this.wsStarted.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("WebSocket server did not start");
    }
    
    public void stop() throws InterruptedException
    {
        this.ws.stop(1000);
        this.http.stop(0);
        this.executor.shutdownNow();
    }
    
    public String configUri()
    {
        return "http://127.0.0.1:" + this.http.getAddress().getPort() + CONFIG_PATH;
    }
    
    synchronized void onMessage(Link link, byte type, Message m)
    {
        switch (type)
        {
            case TransportableMessage.REGISTER:
                link.guid = m.getTo();
                String password = this.accounts.get(link.guid.toString());
                if (password == null)
                {
                    link.deliver(new StatusReplyMessage(m, 403));
                    return;
                }
                if (link.warpId == null)
                    link.warpId = WarpURI.create("gateway", "client" + ++this.next, null, null);
                link.session = new SessionImpl(password);
                link.session.setLuid(link.guid);
                Message challenge = new StatusReplyMessage(m, 401);
                challenge.setTo(link.warpId);
                this.digest.createAuthenticationChallenge(challenge, link.session, link.session);
                link.deliver(challenge);
                return;
            case TransportableMessage.CHALLENGE_RESPONSE:
                if (link.session == null)
                    return;
                try
                {
                    this.digest.checkMessageAuthentication(m, link.session, link.session);
                    Message ok = new StatusReplyMessage(m, 200);
                    ok.setHeader("x-gateway-session-expiry", Long.toString(System.currentTimeMillis() + 24 * 3600 * 1000L));
                    this.clients.put(link.warpId, link);
                    System.out.println("Warp gateway: " + link.guid + " registered as " + link.warpId);
                    link.deliver(ok);
                }
                catch (UnauthenticatedSessionException e)
                {
                    link.deliver(e.getChallenge());
                }
                catch (SessionManagerException e)
                {
                    link.deliver(new StatusReplyMessage(m, 403));
                }
                return;
            case TransportableMessage.DELETE:
                if (link.warpId != null && link.warpId.equals(m.getTo()))
                    this.end(link);
                return;
            default:
                if (!this.clients.containsValue(link))
                    return;
                for (Link target : this.clients.values())
                    if (m.getTo().isSubResourceOf(target.warpId))
                    {
                        target.deliver(m);
                        return;
                    }
                if (m.getStatusCode() < 400)
                {
                    Message notFound = new StatusReplyMessage(m, 404);
                    notFound.setDataAsUtfString("No client at " + m.getTo());
                    link.deliver(notFound);
                }
        }
    }
    
    synchronized void end(Link link)
    {
        if (link != null && link.warpId != null)
        {
            if (this.clients.remove(link.warpId) != null)
                System.out.println("Warp gateway: " + link.warpId + " unregistered");
        }
    }
    
    /** The http transport: POST a marshalled message; GET waits a while for one to the user agent named by X-Warp-UAId. */
    private void onHttp(HttpExchange ex) throws IOException
    {
        String ua = ex.getRequestHeaders().getFirst("X-Warp-UAId");
        if (ua == null)
        {
            reply(ex, 400, "text/plain", "X-Warp-UAId missing".getBytes());
            return;
        }
        HttpLink link = this.httpLinks.computeIfAbsent(ua, k -> new HttpLink());
        if ("POST".equals(ex.getRequestMethod()))
        {
            Message m;
            try
            {
                m = ByteArrayMessageConverter.unmarshall(ex.getRequestBody().readAllBytes());
            }
            catch (WarpException e)
            {
                reply(ex, 400, "text/plain", e.getMessage().getBytes());
                return;
            }
            reply(ex, 204, null, null);
            this.onMessage(link, WSTransport.typeOf(m), m);
            return;
        }
        Message m = null;
        try
        {
            m = link.queue.poll(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
        }
        if (m == null)
            reply(ex, 204, null, null);
        else
            reply(ex, 200, Message.MIME_TYPE, ByteArrayMessageConverter.marshall(m));
    }
    
    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        if (body != null)
            out.write(body);
        out.close();
    }
    
    /** WarpGateway &lt;http port&gt; &lt;ws port&gt; &lt;GUID&gt;=&lt;password&gt;... */
    public static void main(String[] args) throws Exception
    {
        Map<String, String> accounts = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++)
            accounts.put(WarpURI.create(args[i].substring(0, args[i].lastIndexOf('='))).toString(), args[i].substring(args[i].lastIndexOf('=') + 1));
        WarpGateway gateway = new WarpGateway(Integer.parseInt(args[0]), Integer.parseInt(args[1]), accounts);
        gateway.start();
        System.out.println("Warp gateway stand-in: configuration at " + gateway.configUri());
    }
}
