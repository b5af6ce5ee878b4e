/*
 * A TCP connection: either a listener on the local address, which makes, registers and starts a
 * connection for each socket it accepts, or one connected socket with its receiver.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One class serves both roles: listener is set only in listening instances and socket only in
 * connected ones, and the getters below test which one is present.
 */
public class SipTCPConnection extends SipIPConnection implements Runnable
{
    private ServerSocket listener;

    private Socket       socket;

    /** Listens on the local address and the port, an ephemeral one for -1; the flag is not used. */
    public SipTCPConnection(SipCore core, int port, boolean unused) throws SipEngineException
    {
        super(core);
        try
        {
            // Math.max turns -1 into 0, which asks the system for a free port; 50 is the backlog
            // of pending connections.
            this.listener = this.listen(Math.max(port, 0), InetAddress.getByName(getLocalIPAddress()));
        }
        catch (IOException e)
        {
            throw new SipEngineException(e);
        }
        // The accept loop is started only after the listener is set, because run uses it at once.
        new Thread(this).start();
    }

    /** Connects to the host and port. */
    public SipTCPConnection(SipCore core, String host, int port) throws SipEngineException
    {
        super(core);
        try
        {
            // connect and listen are called through this, so a subclass's overrides already apply
            // while this constructor runs.
            this.socket = this.connect(host, port);
        }
        catch (IOException e)
        {
            throw new SipEngineException(e);
        }
        startReceiver();
    }

    /** A connection on an accepted socket. */
    protected SipTCPConnection(SipCore core, Socket socket)
    {
        // Starts no receiver, because the accept loop registers the connection first and then
        // starts its receiver.
        super(core);
        this.socket = socket;
    }

    /**
     * Factory for accepted sockets; a subclass overrides it so that its listener yields
     * connections of its own type.
     */
    protected SipTCPConnection accepted(Socket socket)
    {
        return new SipTCPConnection(this.core, socket);
    }

    protected ServerSocket listen(int port, InetAddress address) throws IOException
    {
        return new ServerSocket(port, 50, address);
    }

    protected Socket connect(String host, int port) throws IOException
    {
        return new Socket(host, port);
    }

    /** Accepts connections until the listener is closed. */
    public void run()
    {
        try
        {
            while (true)
            {
                // accept blocks until a peer connects, and an IOException, such as when
                // closeSocket closes the listener, ends the loop.
                SipTCPConnection accepted = this.accepted(this.listener.accept());
                // The key uses the peer's address and port with this listener's transport, which
                // is "tcp" here or the subclass's value.
                connections.put(connectionKey(accepted.getRemoteHost(), accepted.getRemotePort(), this.getTransport()), accepted);
                accepted.startReceiver();
            }
        }
        catch (IOException e)
        {
            Logger.log(this + " stops listening", 128);
        }
    }

    protected String getTransport()
    {
        return "tcp";
    }

    protected void closeSocket() throws SipEngineException
    {
        try
        {
            // A given instance holds only one of the two, and the other is null.
            if (this.listener != null)
                this.listener.close();
            if (this.socket != null)
                this.socket.close();
        }
        catch (IOException e)
        {
            throw new SipEngineException(e);
        }
    }

    protected OutputStream openOutputStream() throws SipEngineException
    {
        try
        {
            return this.socket.getOutputStream();
        }
        catch (IOException e)
        {
            throw new SipEngineException(e);
        }
    }

    protected InputStream openInputStream() throws SipEngineException
    {
        try
        {
            return this.socket.getInputStream();
        }
        catch (IOException e)
        {
            throw new SipEngineException(e);
        }
    }

    public String getLocalAddress()
    {
        // A listener reports the address it is bound to.
        return this.socket != null ? this.socket.getLocalAddress().getHostAddress() : this.listener.getInetAddress().getHostAddress();
    }

    public int getLocalPort()
    {
        return this.socket != null ? this.socket.getLocalPort() : this.listener.getLocalPort();
    }

    public String getRemoteHost()
    {
        // A listener has no peer, so it reports null and -1.
        return this.socket != null ? this.socket.getInetAddress().getHostAddress() : null;
    }

    public int getRemotePort()
    {
        return this.socket != null ? this.socket.getPort() : -1;
    }
}
