package com.ericsson.research.warp.api;

import com.ericsson.research.warp.util.ByteArrayMessageConverter;

/**
 * The TransportableMessage class is designed be be transported over the wire to
 * other clients. Since the core wire protocol between clients, servers and
 * proxies uses the Warp message format, as well as Warp protocol, a
 * TransportableMessage has some extra features not found in normal Messages.
 * 
 * Each TransportableMessage has a "type" to identify it in the Warp wire
 * protocol, and may have a few different formats including the normal
 * Message-like format (e.g. headers and data).
 */
public class TransportableMessage extends Message
{
    /**
     * Response message type.
     */
    public static final byte                RESPONSE           = 0x30;
    /**
     * Register message type
     */
    public static final byte                REGISTER           = 0x31;
    /**
     * Request message type
     */
    public static final byte                REQUEST            = 0x32;
    /**
     * Delete (disconnect) message type
     */
    public static final byte                DELETE             = 0x33;
    /**
     * Error message type
     */
    public static final byte                ERROR              = 0x34;
    /**
     * Keepalive message type
     */
    public static final byte                KEEP_ALIVE         = 0x35;
    /**
     * Challenge message type
     */
    public static final byte                CHALLENGE          = 0x36;
    /**
     * Challenge response message type
     */
    public static final byte                CHALLENGE_RESPONSE = 0x37;

    /**
     * Message acknowledging a current session
     */
    public static final byte CONNECTED = 0x38;
    
    /**
     * List of all possible message types
     */
    public static final String[]            TYPES              = new String[] { "RESPONSE", "REGISTER", "REQUEST", "DELETE", "ERROR", "KEEP_ALIVE", "CHALLENGE", "CHALLENGE_RESPONSE", "CONNECTED" };

    private byte                            type               = 0x30;

    
    /**
     * Constructs a blank message.
     * 
     * @param type the type of the message
     */
    public TransportableMessage(byte type)
    {
        this.setType(type);
    }
    
    
    /**
     * Constructs a new instance of TransportableMessage.
     * 
     * @param type the type of the new message
     * @param msg the message data to set
     */
    public TransportableMessage(byte type, Message msg)
    {
        super(msg);
        this.setType(type);
    }
    
    
    /**
     * Constructs a keepalive message with the specified keepalive timeout.
     * 
     * @param keepalive the keepalive time
     */
    public TransportableMessage(long keepalive)
    {
        this(KEEP_ALIVE);
        this.setDataAsUtfString(Long.toString(keepalive));
    }
    
    
    /**
     * Constructs a new error message with the specific error string
     * 
     * @param errorString the error string to set
     */
    public TransportableMessage(String errorString)
    {
        this(ERROR);
        this.setDataAsUtfString(errorString);
    }
    
    
    /**
     * Deserializes a byte array to a TransportableMessage
     * 
     * @param data the data to deserialize
     * 
     * @return a new TransportableMessage object
     * 
     * @throws WarpException in case of deserialization errors
     */
    public static TransportableMessage parse(byte[] data) throws WarpException
    {
        TransportableMessage out = new TransportableMessage(data[0]);
        byte[] msg = new byte[data.length - 1];
        System.arraycopy(data, 1, msg, 0, msg.length);
        
        switch (out.getType())
        {
            case TransportableMessage.ERROR:
            case TransportableMessage.KEEP_ALIVE:
            case TransportableMessage.CONNECTED:
                out.data = msg;
                break;
            
            default:
                Message tmpMessage = ByteArrayMessageConverter.unmarshall(msg);
                out.headers = tmpMessage.headers;
                out.data = tmpMessage.data;
                break;
        }
        return out;
    }
    
    
    /**
     * Sets the current type.
     * 
     * @param type the type to set
     */
    public void setType(byte type)
    {
        if (type < RESPONSE || type > CONNECTED)
        {
            throw new IllegalArgumentException("Invalid type");
        }
        this.type = type;
    }
    
    
    /**
     * Gets the current type.
     * 
     * @return the current type
     */
    public byte getType()
    {
        return this.type;
    }
    
    
    /**
     * Gets the current type name.
     * 
     * @return the current type name
     */
    public String getTypeName()
    {
        return TYPES[this.getType() - 0x30];
    }
    
    
    /**
     * Encodes this TransportableMessage in a byte array that can be sent
     * directly.
     * 
     * @return a byte-serialized representation of the message
     */
    public byte[] getBytes()
    {
        switch (this.getType())
        {
            case TransportableMessage.ERROR:
            case TransportableMessage.KEEP_ALIVE:
            case TransportableMessage.CONNECTED:
                byte[] outBytes = new byte[this.data.length + 1];
                outBytes[0] = this.getType();
                System.arraycopy(this.data, 0, outBytes, 1, this.data.length);
                return outBytes;
            default:
                byte[] msg = ByteArrayMessageConverter.marshall(this);
                byte[] out = new byte[1 + msg.length];
                out[0] = this.getType();
                System.arraycopy(msg, 0, out, 1, msg.length);
                return out;
        }
    }
}
