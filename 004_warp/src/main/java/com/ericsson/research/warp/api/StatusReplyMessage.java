package com.ericsson.research.warp.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * The status reply message is the response to a request message. It is specialized because
 * of the Warp specific handling of the status code and potential reason phrase.
 * Use this message to respond to incoming request messages, or to fill in the error bit 
 * if something has gone wrong in the processing.
 */
public class StatusReplyMessage extends Message
{
    byte[] suffixData = new byte[0];
    
    /**
     * Instantiates a new status reply message object given the original request message.
     * 
     * @param original the original request message.
     */
    public StatusReplyMessage(Message original)
    {
        this(original, 200);
    }
    
    /**
     * Instantiates a new status reply message object given the original request message
     * and the status code.
     * 
     * @param original the original request message
     * @param status the status code to set
     */
    public StatusReplyMessage(Message original, int status)
    {
        if (status != 200)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Iterator it = original.getHeaderNames().iterator();
                while (it.hasNext())
                {
                    String headerName = (String) it.next();
                    String append = headerName + ": " + original.getHeader(headerName) + "\r\n";
                    baos.write(append.getBytes("UTF-8"));
                }
                baos.write("\r\n".getBytes("UTF-8"));
                if (original.getData() != null)
                {
                    baos.write(original.getData());
                }
                this.suffixData = baos.toByteArray();
                super.setData(this.suffixData);
            } catch (IOException e)
            {
            }
        }
        else
        {
            super.setData(original.getData());
        }
        this.setMethod("POST");
        this.setHeader(HeaderName.StatusCode, Integer.toString(status));
        if (original.getFrom() != null)
        {
            this.setTo(original.getFrom());
        }
        if (original.getTo() != null)
        {
            this.setFrom(original.getTo());
        }
    }

    
    
    public void setData(byte[] data)
    {
        try
        {
            if (this.getStatusCode() != 200)
            {
                // the reason phrase is placed in front of the echoed original request
                if (data != null && data.length > 0)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(data);
                    baos.write(this.suffixData);
                    super.setData(baos.toByteArray());
                    super.setHeader(HeaderName.WarpReasonLength.toString(), Integer.toString(data.length));
                }
                else
                {
                    super.setData(this.suffixData);
                    super.removeHeader(HeaderName.WarpReasonLength);
                }
            }
            else
            {
                super.setData(data);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new UnsupportedOperationException("Could not set the data");
        }
    }
    
    
    public void setHeader(String name, String value)
    {
        if (!HeaderName.WarpReasonLength.toString().equalsIgnoreCase(name))
        {
            super.setHeader(name, value);
        }
    }
}
