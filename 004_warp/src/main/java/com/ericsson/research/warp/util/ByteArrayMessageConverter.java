package com.ericsson.research.warp.util;

import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Converts a byte[] to the specified message and back. This is a convenience class to be used by Warp internals.
 * 
 */
public class ByteArrayMessageConverter {
    
    /**
     * Converts the supplied byte[] to a {@link Message}
     * 
     * @param data
     *            the byte[] to convert into a message
     * @return a Message form the supplied byte[]
     * @throws WarpException
     *             if the byte[] could not be converted to a Message
     */
    @SuppressWarnings ( { "rawtypes", "unchecked" })
    public static Message unmarshall(byte[] data) throws WarpException {
        try {
            return unmarshall(data, Message.class);
        }
        catch (InstantiationException e) {
            throw new RuntimeException("This should never happen");
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("This should never happen");
        }
    }
    
    /**
     * Converts the supplied byte[] to message of the specified type.
     * 
     * @param data
     *            the byte[] to convert into a message
     * @param messageClass
     *            the class of message to use
     * @return A Message object created from the data supplied in the data byte[]
     * @throws WarpException
     *             thrown if the byte[] could not be converted to a Message
     * @throws IllegalAccessException
     *             never
     * @throws InstantiationException
     *             never
     */
    @SuppressWarnings ( { "rawtypes" })
    public static Message unmarshall(byte data[], Class messageClass) throws WarpException,
            InstantiationException,
            IllegalAccessException
    {
        int i = 0;
        
        StringBuffer headerName = new StringBuffer(20);
        StringBuffer headerValue = new StringBuffer(20);
        boolean expectHeaderName = true;
        
        Message message = (Message) messageClass.newInstance();
        
        for (; i < data.length; i++) {
            
            switch (data[i]) {
                case '\r':
                    if (i + 1 < data.length && data[i + 1] == '\n') {
                        i++;
                        
                        // next lines must be header but are not, therefore, we're done...
                        if (expectHeaderName) {
                            int bodyLength = data.length - i - 1;
                            if (bodyLength != 0) {
                                byte[] body = new byte[bodyLength];
                                System.arraycopy(data, i + 1, body, 0, bodyLength);
                                message.setData(body);
                            }
                            return message;
                        }
                        
                        // Add the header to the map
                        String name = new String(headerName.toString().getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8")).trim();
                        String value = new String(headerValue.toString().getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8")).trim();
                        message.setHeader(name, value);
                        headerName = new StringBuffer(20);
                        headerValue = new StringBuffer(20);
                        expectHeaderName = true;
                    }
                    break;
                case ':':
                    if (expectHeaderName) {
                        expectHeaderName = false;
                    }
                    else {
                        headerValue.append((char) data[i]);
                    }
                    break;
                default:
                    if (expectHeaderName) {
                        headerName.append((char) (data[i] & 0xFF));
                    }
                    else {
                        headerValue.append((char) (data[i] & 0xFF));
                    }
            }
        }
        
        throw new WarpException("MESSAGE FAILED TO PARSE:\n" + StringUtil.toUtfString(data) + "\n--- END OF FAILED MESSAGE ---\n" + 
                "headerName = " + headerName + "\n" + "headerValue = " + headerValue + "\n" + "i = " + i);
    }
    
    /**
     * Converts the supplied Message to a byte[] of the Message's contents.
     * 
     * @param message
     *            the message to marshal into the byte representation
     * @return a byte[] representation of the message
     */
    public static byte[] marshall(Message message) {
        
        StringBuffer head = new StringBuffer();
        for (String name : message.getHeaderNames()) {
            String value = message.getHeader(name);
            
            head.append(name);
            head.append(':');
            head.append(value);
            head.append("\r\n");
        }
        
        byte[] data = message.getData();
        int dl = (data != null) ? data.length : 0;
        
        if (message.getHeader(HeaderName.Content_Length) == null && dl > 0) {
            head.append(HeaderName.Content_Length.toString());
            head.append(':');
            head.append(data.length);
            head.append("\r\n");
        }
        
        head.append("\r\n");
        
        byte[] headBytes = new byte[0];
        try {
            headBytes = head.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
        }
        head = null;
        
        int hl = headBytes.length;
        byte[] out = new byte[hl + dl];
        System.arraycopy(headBytes, 0, out, 0, hl);
        
        if (dl > 0) {
            System.arraycopy(data, 0, out, hl, dl);
        }
        
        return out;
    }
}
