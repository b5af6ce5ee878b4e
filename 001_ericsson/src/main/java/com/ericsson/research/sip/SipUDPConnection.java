/*
 * The one UDP socket of the stack: each flush of its output stream sends one datagram to the
 * remote host and port last set; its input stream reads the datagrams received, one after the
 * other, and remembers where each came from (the remote host and port it reports), apart from
 * the target set for sending.
 */
package com.ericsson.research.sip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SipUDPConnection extends SipIPConnection
{
    private final DatagramSocket socket;

    private String               remoteHost;

    private int                  remotePort;

    private String               targetHost;

    private int                  targetPort;

    /** Binds the local address on the port, an ephemeral one for -1; the flag is not used. */
    public SipUDPConnection(SipCore core, int port, boolean unused) throws SipEngineException
    {
        super(core);
        try
        {
            this.socket = new DatagramSocket(Math.max(port, 0), InetAddress.getByName(getLocalIPAddress()));
        }
        catch (IOException e)
        {
            throw new SipEngineException(e);
        }
        startReceiver();
    }

    public void setRemoteHost(String remoteHost)
    {
        this.targetHost = remoteHost;
    }

    public void setRemotePort(int remotePort)
    {
        this.targetPort = remotePort;
    }

    protected String getTransport()
    {
        return "udp";
    }

    protected void closeSocket()
    {
        this.socket.close();
    }

    protected OutputStream openOutputStream()
    {
        return new ByteArrayOutputStream()
        {
            public void flush() throws IOException
            {
                DatagramPacket packet = new DatagramPacket(this.buf, this.count, InetAddress.getByName(SipUDPConnection.this.targetHost),
                        SipUDPConnection.this.targetPort);
                this.reset();
                SipUDPConnection.this.socket.send(packet);
            }
        };
    }

    protected InputStream openInputStream()
    {
        return new InputStream()
        {
            private final DatagramPacket packet = new DatagramPacket(new byte[65536], 0);

            private int                  position;

            public int read() throws IOException
            {
                while (this.position >= this.packet.getLength())
                {
                    this.packet.setLength(65536);
                    SipUDPConnection.this.socket.receive(this.packet);
                    SipUDPConnection.this.remoteHost = this.packet.getAddress().getHostAddress();
                    SipUDPConnection.this.remotePort = this.packet.getPort();
                    this.position = 0;
                }
                return this.packet.getData()[this.position++] & 0xff;
            }
        };
    }

    public String getLocalAddress()
    {
        return this.socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort()
    {
        return this.socket.getLocalPort();
    }

    public String getRemoteHost()
    {
        return this.remoteHost;
    }

    public int getRemotePort()
    {
        return this.remotePort;
    }
}
