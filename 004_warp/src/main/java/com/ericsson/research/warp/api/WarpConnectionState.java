package com.ericsson.research.warp.api;

/**
 * Connection states used for notifications via
 * <code>WarpConnectionListener</code>.
 *
 */
public class WarpConnectionState
{
    /**
     * Value for the 'disconnected' state.
     */
    public static final int _DISCONNECTED = 0;
    
    /**
     * The 'disconnected' state.
     */
    public static final WarpConnectionState DISCONNECTED = new WarpConnectionState("DISCONNECTED", _DISCONNECTED);
    
    /**
     * Value for the 'registering' state
     */
    public static final int _REGISTERING = 1;
    
    /**
     * The 'registering' state
     */
    public static final WarpConnectionState REGISTERING = new WarpConnectionState("REGISTERING", _REGISTERING);
    
    /**
     * Value for the 'auth sent' state
     */
    public static final int _AUTH_SENT = 2;
    
    /**
     * The 'auth sent' state
     */
    public static final WarpConnectionState AUTH_SENT = new WarpConnectionState("AUTH_SENT", _AUTH_SENT);
    
    /**
     * Value for the 'connected' state
     */
    public static final int _CONNECTED = 3;
    
    /**
     * The 'connected' state
     */
    public static final WarpConnectionState CONNECTED = new WarpConnectionState("CONNECTED", _CONNECTED);
    
    /**
     * Value for the 'reconnecting' state
     */
    public static final int _RECONNECTING = 4;
    
    /**
     * The 'reconnecting' state
     */
    public static final WarpConnectionState RECONNECTING = new WarpConnectionState("RECONNECTING", _RECONNECTING);
    
    /**
     * Value for the 'disconnecting' state
     */
    public static final int _DISCONNECTING = 5;
    
    /**
     * The 'disconnecting' state
     */
    public static final WarpConnectionState DISCONNECTING = new WarpConnectionState("DISCONNECTING", _DISCONNECTING);
    
    /**
     * Value for the 'renegotiating' state
     */
    public static final int _RENEGOTIATING = 6;
    
    /**
     * The 'renegotiating' state
     */
    public static final WarpConnectionState RENEGOTIATING = new WarpConnectionState("RENEGOTIATING", _RENEGOTIATING);
    
    private final String    name;
    private final int       value;
    
    
    private WarpConnectionState(String name, int value)
    {
        this.name = name;
        this.value = value;
    }
    
    
    /**
     * 
     * @return the current state name.
     */
    public final String name()
    {
        return this.name;
    }
    
    
    /**
     * 
     * @return the numeric value of this state.
     */
    public final int value()
    {
        return this.value;
    }
    
}
