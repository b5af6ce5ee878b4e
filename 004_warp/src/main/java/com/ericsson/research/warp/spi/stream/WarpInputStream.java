package com.ericsson.research.warp.spi.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;

/**
 * An input stream fed with the data of incoming stream messages; reads block until data comes or the stream is closed.
 */
public class WarpInputStream extends InputStream
{
    private final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
    private int                      offset = 0;
    private boolean                  closed = false;
    
    public synchronized void putMoreData(byte[] data) throws ClosedChannelException
    {
        if (this.closed)
            throw new ClosedChannelException();
        if (data != null && data.length > 0)
            this.chunks.add(data);
        this.notifyAll();
    }
    
    @Override
    public synchronized int read() throws IOException
    {
        byte[] b = new byte[1];
        return this.read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }
    
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        while (this.chunks.isEmpty() && !this.closed)
        {
            try
            {
                this.wait();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        }
        if (this.chunks.isEmpty())
            return -1;
        byte[] chunk = this.chunks.getFirst();
        int n = Math.min(len, chunk.length - this.offset);
        System.arraycopy(chunk, this.offset, b, off, n);
        this.offset += n;
        if (this.offset == chunk.length)
        {
            this.chunks.removeFirst();
            this.offset = 0;
        }
        return n;
    }
    
    @Override
    public synchronized void close() throws IOException
    {
        this.closed = true;
        this.notifyAll();
    }
}
