/*
 * Sends a stream to one destination as a series of POST messages through the parent resource, each
 * tagged with a stream-info header: "open," on construction, "data," for each write and "close,"
 * on close. The constructor takes the destination from the initialisation message's To header,
 * adds a reply listener on the parent, then sends the open message. The OutputStream it hands out
 * turns writes and close into messages and wraps send failures in IOException.
 */
package com.ericsson.research.warp.api;

import com.ericsson.research.warp.api.resources.Resource;
import com.ericsson.research.warp.spi.resources.StreamMessageResourceImpl;
import com.ericsson.research.warp.util.WarpLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class distributes a warp stream to a given destination.
 * 
 */
public class OutputStreamMessage extends StreamMessage
{
    public WarpURI destination;
    private WarpOutputStream outputStream;
    
    public OutputStreamMessage(StreamMessageResourceImpl parent, Message initialisation) throws WarpException
    {
        super(parent);
        destination = initialisation.getTo();
        outputStream = new WarpOutputStream();
        // Every reply reaching the parent is printed and, by returning true, stops further
        // propagation. A 404 closes the output stream, which itself sends a close message.
        parent.addIncomingMessageListener(new AbstractMessageListener() {
            public boolean receiveMessage(Message message, Resource resource)
            {
                System.out.println(message);
                switch (message.getStatusCode())
                {
                                case 404:
                                    try
                                    {
                                        outputStream.close();
                                    }
                                    catch (IOException e)
                                    {
                                    }
                                    break;
                                default:
                }
                return true;
            }
        });
        
        // The listener is already in place when the open message goes out, so a reply to it can be
        // handled.
        Message message = createMessage("open");
        
        parent.send(message);
    }
    
    public OutputStream getOutputStream()
    {
        return outputStream;
    }
    
    public Message createMessage(String streamOp)
    {
        Message m = new Message();
        m.setMethod("POST");
        m.setTo(this.destination);
        // The value is the operation plus a comma, e.g. "data,".
        m.setHeader("stream-info", streamOp + ",");
        return m;
    }
    
    private class WarpOutputStream extends OutputStream
    {
        public void close() throws IOException
        {
            Message m = createMessage("close");
            try
            {
                parent.send(m);
            }
            catch (WarpException e)
            {
                WarpLogger.log("APIstream", Logger.Level.DEBUG, e);
                throw new IOException("Why can't android properly create an exception? Really...");
            }
        }
        
        /**
         * Nothing is buffered, because each write sends at once, so flush has nothing to do.
         */
        @Override
        @Deprecated
        public void flush() throws IOException
        {
        }
        
        public void write(byte[] b, int off, int len) throws IOException
        {
            Message m = createMessage("data");
            // Only the requested slice is copied: off=2, len=3 on a 10-byte array sends bytes 2 to
            // 4 as the body.
            byte[] outData = new byte[len];
            System.arraycopy(b, off, outData, 0, len);
            m.setData(outData);
            try
            {
                parent.send(m);
            }
            catch (WarpException e)
            {
                WarpLogger.log("APIstream", Logger.Level.DEBUG, e);
                throw new IOException("Why can't android properly create an exception? Really...");
            }
        }
        
        public void write(byte[] b) throws IOException
        {
            this.write(b, 0, b.length);
        }
        
        @Override
        @Deprecated
        public void write(int arg0) throws IOException
        {
            // One byte becomes a one-byte message, so writing byte by byte sends one message per
            // byte.
            this.write(new byte[] {(byte) arg0});
        }
    }
}
