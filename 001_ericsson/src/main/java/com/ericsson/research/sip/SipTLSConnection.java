/*
 * A TCP connection over TLS, with the JVM's default SSL socket factories.
 */
package com.ericsson.research.sip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Changes only how sockets are made and the transport name, and inherits the reading, writing and
 * accept loop.
 */
public class SipTLSConnection extends SipTCPConnection
{
    public SipTLSConnection(SipCore core, int port, boolean unused) throws SipEngineException
    {
        super(core, port, unused);
    }

    public SipTLSConnection(SipCore core, String host, int port) throws SipEngineException
    {
        super(core, host, port);
    }

    private SipTLSConnection(SipCore core, Socket socket)
    {
        super(core, socket);
    }

    /**
     * Accepted sockets become TLS connections, so ReceiverThread marks their responses as received
     * over TLS.
     */
    protected SipTCPConnection accepted(Socket socket)
    {
        return new SipTLSConnection(this.core, socket);
    }

    protected ServerSocket listen(int port, InetAddress address) throws IOException
    {
        // The default factory uses the JVM's configured key material for the server certificate.
        return SSLServerSocketFactory.getDefault().createServerSocket(port, 50, address);
    }

    protected Socket connect(String host, int port) throws IOException
    {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        SSLParameters params = socket.getSSLParameters();
        // Makes the handshake check that the server's certificate matches host; this is set before
        // any I/O because the handshake runs on first use of the socket.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
        return socket;
    }

    protected String getTransport()
    {
        // Also goes into the key under which accepted connections are registered.
        return "tls";
    }
}
