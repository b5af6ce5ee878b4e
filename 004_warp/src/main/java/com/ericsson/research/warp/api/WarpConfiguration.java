package com.ericsson.research.warp.api;

import com.ericsson.research.warp.util.WarpLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

public class WarpConfiguration
{
    private static final String  COMPONENT = "Config";
    
    private String               gatewayConfigURI;
    private String               guid;
    private String               password;
    private HashSet<String>      enabledTransports;
    
    private static final WarpConfiguration instance = new WarpConfiguration();
    
    
    private WarpConfiguration()
    {
        this.enabledTransports = new HashSet<String>(3);
        this.enableTransport("http");
        this.enableTransport("ws");
        this.enableTransport("wss");
    }
    
    
    /**
     * @return the default WarpConfiguration
     */
    public static WarpConfiguration getDefault()
    {
        return instance;
    }
    
    
    /**
     * Sets the URI for the gateway configuration, which is defined as a
     * properties file posted on the gateway.
     * 
     * @param uri the URI
     */
    public void setGatewayConfigURI(String uri)
    {
        this.gatewayConfigURI = uri;
    }
    
    
    /**
     * Gets the URI for the gateway configuration if it has been set. Otherwise,
     * null is returned;
     * 
     * @return the URI or null
     */
    public String getGatewayConfigURI()
    {
        return this.gatewayConfigURI;
    }
    
    
    /**
     * Gets the resolved gateway configuration, limited to the enabled
     * transports.
     * 
     * @return a java.util.Properties object keyed by transport name
     * @throws WarpException in case of errors
     */
    public Properties getGatewayConfig() throws WarpException
    {
        Properties props = new Properties();
        try
        {
            URL url = new URL(this.gatewayConfigURI);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if ("https".equals(url.getProtocol().toLowerCase()))
            {
                Class sslClass = Class.forName("1javax.net.ssl.SSLContext".substring(1));
                
                Object ctx = Class.forName("4com.ericsson.research.transport.ssl.SSLUtil".substring(1)).getMethod("getContext").invoke(null);
                
                Class ssfClass = Class.forName("2javax.net.ssl.SSLSocketFactory".substring(1));
                
                Object ssf = sslClass.getMethod("getSocketFactory").invoke(ctx);
                
                Class csfClass = Class.forName("3javax.net.ssl.HttpsURLConnection".substring(1));
                
                csfClass.getMethod("setSSLSocketFactory", ssfClass).invoke(c, ssf);
            }
            InputStream in = c.getInputStream();
            try
            {
                props.load(in);
            } finally
            {
                in.close();
                c.disconnect();
            }
            
            Iterator<Object> it = props.keySet().iterator();
            while (it.hasNext())
                if (!this.isTransportEnabled(it.next().toString()))
                    it.remove();
            
        } catch (Exception e)
        {
            throw new WarpException(e);
        }
        
        WarpLogger.log(COMPONENT, Logger.Level.DEBUG, "Got gateway configuration from [", this.gatewayConfigURI, "]");
        
        return props;
    }
    
    
    /**
     * Sets the globally unique ID for use with authentication.
     * 
     * @param guid the guid to set
     */
    public void setGUID(String guid)
    {
        this.guid = guid;
        
    }
    
    
    /**
     * Gets the globally unique ID of the client, if one has been set, otherwise
     * returns null.
     * 
     * @return the guid or null
     */
    public String getGUID()
    {
        return this.guid;
    }
    
    
    /**
     * Sets a password for this client.
     * 
     * @param password the password (or password challenge) to set.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    
    /**
     * Gets the password previously set with {@link #setPassword(String)}.
     * 
     * @return the password as set, or null if none has been set previously
     */
    public String getPassword()
    {
        return this.password;
    }
    
    
    /**
     * Checks if the specific transport is enabled.
     * 
     * @param transport the transport name to check (http, ws or wss).
     * @return true if the transport is enabled, otherwise false.
     */
    public boolean isTransportEnabled(String transport)
    {
        return this.enabledTransports.contains(transport.toLowerCase());
    }
    
    
    /**
     * Enables a transport (http, ws or wss).
     * 
     * @param transport the transport to enable
     */
    public void enableTransport(String transport)
    {
        this.enabledTransports.add(transport.toLowerCase());
        WarpLogger.log(COMPONENT, Logger.Level.DEBUG, "Enabled transport [", transport, "]");
    }
    
    
    /**
     * Disables a transport (http, ws or wss).
     * 
     * @param transport the transport to disable
     */
    public void disableTransport(String transport)
    {
        this.enabledTransports.remove(transport.toLowerCase());
        WarpLogger.log(COMPONENT, Logger.Level.DEBUG, "Disabled transport [", transport, "]");
    }
    
    
    /**
     * Checks that the client configuration is correct. If it is not correct,
     * throws <code>IllegalStateException</code> with an appropriate error
     * message.
     * 
     * @return this same configuration object if successfully validated
     * @throws IllegalStateException if the configuration is incorrect
     */
    public WarpConfiguration validate() throws IllegalStateException
    {
        if (this.getGUID() == null || this.getPassword() == null || this.enabledTransports.isEmpty())
            throw new IllegalStateException("Incorrect client configuration");
        
        return this;
    }
}
