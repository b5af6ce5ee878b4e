/*
 * Reads the messages arriving on a connection, one at a time: the head up to the blank line, then
 * Content-Length bytes of body. Each is parsed and handed to the server transport (requests) or
 * the client transport (responses); keep-alive CRLFs between messages are skipped.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.parser.SipParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one loop per connection until the connection's closed flag is set or a read fails, and on
 * the way out it closes the connection if nothing else has.
 */
public class ReceiverThread extends Thread
{
    private final SipIPConnection connection;

    public ReceiverThread(SipIPConnection connection)
    {
        this.connection = connection;
    }

    public void run()
    {
        try
        {
            // One stream serves the whole loop, so bytes read after one message stay in it for the
            // next call.
            InputStream in = this.connection.openInputStream();
            while (!this.connection.closed)
            {
                byte[] message = this.readMessage(in);
                SipCore core = this.connection.core;
                try
                {
                    // The parser sees only the copied bytes of one message, so a parse error drops
                    // that message and the loop goes on with the next one.
                    SipMessage sm = SipParser.getParser(new ByteArrayInputStream(message)).SipMessage();
                    if (sm instanceof SipRequest)
                    {
                        ((SipRequest) sm).setCore(core);
                        // Requests go to the server side together with the connection they came
                        // on, while responses are matched by the client side without it.
                        SipServerTransport.receiveRequest((SipRequest) sm, this.connection);
                    }
                    else if (sm instanceof SipResponse)
                    {
                        ((SipResponse) sm).setCore(core);
                        ((SipResponse) sm).setReceivedOverTLS(this.connection instanceof SipTLSConnection);
                        SipClientTransport.receiveResponse((SipResponse) sm);
                    }
                }
                catch (Exception e)
                {
                    // Level 128 is within Logger's printed mask, so dropped messages are always
                    // shown.
                    Logger.log("Dropped a message: " + e, 128);
                    if (core != null)
                        core.processException(new SipEngineException(e));
                }
            }
        }
        catch (Exception e)
        {
            // Reached when the stream ends, a read fails, the stream can't be opened, or a
            // Content-Length value is not a number.
            Logger.log(this.connection + " stops receiving: " + e, 128);
        }
        try
        {
            if (!this.connection.closed)
                this.connection.close();
        }
        catch (SipEngineException ignored)
        {
        }
    }

    private byte[] readMessage(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        // Skips any CR and LF bytes before a message, such as keep-alive CRLFs, and keeps the
        // first other byte as the message's first byte.
        while ((c = read(in)) == '\r' || c == '\n')
            ;
        out.write(c);
        // tail holds the last four bytes read, one per byte of the int, so after "...\r\n\r\n" it
        // equals 0x0d0a0d0a, the blank line that ends the head.
        for (int tail = c; tail != 0x0d0a0d0a; tail = tail << 8 | c)
            out.write(c = read(in));
        String head = out.toString("ISO-8859-1");
        int length = 0;
        int start = 0;
        // Walks the head line by line and stops at the empty line, where the next CRLF is at start
        // itself; the start line only matches if its text before a colon is a header name.
        for (int end; (end = head.indexOf("\r\n", start)) > start; start = end + 2)
        {
            int colon = head.indexOf(':', start);
            if (colon > start && colon < end)
            {
                String name = head.substring(start, colon).trim();
                // "l" is the compact form of Content-Length, and without either header the body
                // stays empty.
                if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("l"))
                    length = Integer.parseInt(head.substring(colon + 1, end).trim());
            }
        }
        // Reads exactly the body length, so the next call starts at the next message.
        for (int i = 0; i < length; i++)
            out.write(read(in));
        return out.toByteArray();
    }

    private static int read(InputStream in) throws IOException
    {
        int c = in.read();
        // Turns end of stream into an IOException, so -1 is never written as a byte and the
        // receiver stops.
        if (c < 0)
            throw new IOException("end of stream");
        return c;
    }
}
