/*
 * Implements a UDP media stream over two datagram connections: a local server connection opened at
 * construction, and a connection to the remote URL opened by preprocessMedia. preprocessMedia also
 * starts a DatagramReceiver that is given this media. Datagrams queued in receivedDatagrams are
 * guarded by receiveLock, and receive takes them from the head of that queue. The static helpers
 * at the end expose the local connection, the queue, its lock and listener notification to other
 * code in the package. send writes one datagram per call, and postprocessMedia closes both
 * connections and stops the receiver.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.ValidatorUtil;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import javay.microedition.ims.ImsException;
import javay.microedition.ims.core.media.BasicUnreliableMedia;
import javay.microedition.ims.core.media.BasicUnreliableMediaListener;

public class BasicUnreliableMediaImpl extends MediaImpl implements BasicUnreliableMedia
{
    private DatagramConnection localConnection;
    private DatagramConnection remoteConnection;
    
    private BasicUnreliableMediaListener listener;
    private int trafficClass;
    /**
     * Datagrams are kept oldest first, and receive removes index 0 while holding receiveLock; any
     * other code using this queue must hold the same lock, which getReceiveLock provides.
     */
    private Vector receivedDatagrams = new Vector();
    private Object receiveLock = new Object();
    private DatagramReceiver receiver;

    public BasicUnreliableMediaImpl(String localIp, int direction) throws IOException
    {
        super();

        // Same starting descriptor shape as the TCP media, with empty type and format, port 0 and
        // no attributes, but with UDP transport.
        MediaDescriptorImpl mediaDescriptor = new MediaDescriptorImpl(
                this, "", 0, "UDP", "", localIp, new String [] {});

        mediaDescriptor.setMediaDirection(direction);
        setSingleMediaDescriptor(mediaDescriptor);

        // Open localConnection
        localConnection = (DatagramConnection)openServerConnection("datagram://");
        
        // DIRECTION_INACTIVE puts the media on hold from the start; any other direction leaves it off
        // hold.
        if (getDirection() == DIRECTION_INACTIVE)
        {
            setHold(true);
        }
        else
        {
            setHold(false);
        }
    }

    public BasicUnreliableMediaImpl(String localIp, MediaDescriptorImpl offeredMedia)
    	throws IOException
    {
        super();

        Log.debug("Creating BasicUnreliableMedia");

        // The offer is copied and retargeted to this media with UDP transport, a reversed
        // direction and the local IP, as for the TCP media but with no role negotiation.
        MediaDescriptorImpl mediaDescriptor = offeredMedia.createCopy();
        
        mediaDescriptor.setMedia(this);
        mediaDescriptor.setTransport("UDP");
        int direction = MediaImpl.getOppositeDirection(offeredMedia.getMediaDirection());
        mediaDescriptor.setMediaDirection(direction);
        mediaDescriptor.setConnectionAddress(localIp);

        setSingleMediaDescriptor(mediaDescriptor);

        // Open localConnection
        localConnection = (DatagramConnection)openServerConnection("datagram://"); 
        
        String connectionAddress = offeredMedia.getConnectionAddress();
        // The offerer's address and port become the remote URL, e.g. address h and port 5000 give
        // "h:5000".
        if(connectionAddress == null) {
        	localConnection.close();
        	throw new IOException("Unable to set up communication, " +
        			"no connection info found in media descriptor");
        }
        setRemoteUrl(connectionAddress + ":" + offeredMedia.getPort());
        
        if (getDirection() == DIRECTION_INACTIVE)
        {
            setHold(true);
        }
        else
        {
            setHold(false);
        }
    }

    public void setListener(BasicUnreliableMediaListener listener)
    {
        this.listener = listener;
    }

    public int getTrafficClass()
    {
        return trafficClass;
    }

    public void setTrafficClass(int trafficClass)
    {
        this.trafficClass = trafficClass;
    }

    public byte[] receive() throws ImsException
    {
        // DIRECTION_SEND and DIRECTION_INACTIVE are rejected before the state is checked, and
        // reading also needs STATE_ACTIVE.
        if (DIRECTION_SEND == getDirection() || DIRECTION_INACTIVE == getDirection())
        {
            throw new IllegalStateException("Illegal Media direction, may not receive messages");
        }
        if (getState() != STATE_ACTIVE)
        {
            throw new IllegalStateException("Illegal State");
        }

        Datagram dg;
        // The emptiness check and the removal happen under one lock, so no other thread can empty
        // the queue in between; an empty queue fails with ImsException instead of waiting.
        synchronized(receiveLock)
        {
	        if (receivedDatagrams.isEmpty())
	        {
	            throw new ImsException("There is nothing to receive");
	        }
	        
	        dg = (Datagram) receivedDatagrams.firstElement();
	        receivedDatagrams.removeElementAt(0);
        }
        // Only the first getLength bytes of the datagram's buffer are copied, so a 12-byte payload
        // in a larger buffer yields a 12-byte array.
        byte [] b = new byte[dg.getLength()];
        
        System.arraycopy(dg.getData(), 0, b, 0, b.length);
        return b;
    }

    public void send(byte[] content) throws IOException
    {
        if (null == content)
        {
            throw new IllegalArgumentException("Content to send may not be null.");
        }
        if(DIRECTION_RECEIVE == getDirection() || DIRECTION_INACTIVE == getDirection())
        {
            throw new IllegalStateException("Illegal media direction.");
        }

        if (getState() != STATE_ACTIVE)
        {
            throw new IllegalStateException("Illegal State");
        }

        try
        {
            // A missing remote URL is reported as an IOException here; a remote connection that
            // is not open yet is opened by preprocessMedia, which also starts the receiver.
            if (remoteConnection == null)
            {
                String url = getRemoteUrl();
                
                if (url == null)
                {
                	Log.debug("Using url:NULL");
                    throw new IOException("send Using url:NULL");
                }
                Log.debug("Using url:" + url);
                preprocessMedia();
            }
            
            // One datagram is sized to the whole content, so a 20-byte array goes out as a single
            // 20-byte datagram.
            Datagram dg = remoteConnection.newDatagram(content.length);
            dg.setData(content, 0, content.length);
            remoteConnection.send(dg);
        }
        catch (IOException ex)
        {
        	// The failure is logged and rethrown unchanged, so the caller still sees the
        	// IOException.
        	Log.error("Failed sending datagram", ex);
            throw(ex);
        }
    }

    public void preprocessMedia() throws IOException
    {
        Log.debug("BasicUnreliableMedia.preprocessMedia(), remoteUrl: " + getRemoteUrl());
        
        // Only the first call opens the remote connection and starts the receiver; while
        // remoteConnection is set, later calls change nothing.
        if (remoteConnection == null)
        {
        	remoteConnection = (DatagramConnection) Connector.open("datagram://" + getRemoteUrl());
            receiver = new DatagramReceiver(this, this);
            receiver.start();
        }
        Log.debug("BasicUnreliableMedia.preprocessMedia(), returning");
    }

    public void postprocessMedia()
    {
        // The remote connection is closed first, then the receiver is stopped before the local
        // connection is closed; an IOException at either close is only logged.
        if (remoteConnection != null)
        {
            try
            {
                remoteConnection.close();
            }
            catch (IOException ioe)
            {
                Log.error("Failed to close connection, ignoring", ioe);
            }
        }
        try
        {
            if(null != receiver)
            	receiver.stop();
            if (localConnection != null)
            {
                localConnection.close();
            }
        }
        catch (IOException ioe)
        {
            Log.error("Failed to close connection, ignoring", ioe);
        }
    }

    /**
     * Creates a MediaProposal with the media descriptors and
     * content type of this media object.
     */
    public MediaProposalImpl createMediaProposal()
    {
        MediaDescriptorImpl[] descriptors = (MediaDescriptorImpl[]) getMediaDescriptors();
        
        return new BasicUnreliableMediaProposalImpl(descriptors, getContentType());
    }

    public void setParametersFromMediaAnswer(MediaDescriptorImpl mediaAnswer) throws IOException
    {
        // UDP has no setup role, so the answer only supplies the remote URL, e.g. address h and
        // port 6000 give "h:6000".
        String connectionAddress = mediaAnswer.getConnectionAddress();

        if(connectionAddress == null)
        {
        	throw new IOException("Media answer does not contain connection address information");
        }

        setRemoteUrl(connectionAddress + ":" + mediaAnswer.getPort());
    }

    public void setContentType(String contentType)
    {
        Log.debug("BasicUnreliableMediaImpl.setContentType called! contentType = " + contentType);
        // Same rules as the TCP media: only allowed in STATE_INACTIVE, with the value split at the first
        // slash, e.g. "application/octet-stream" into "application" and "octet-stream".
        if (getState() != STATE_INACTIVE)
        {
            throw new IllegalStateException("BasicUnreliableMedia.setContentType(), " +
                "state must be STATE_INACTIVE, state: " + getState());
        }
        if (!ValidatorUtil.isValidMimeType(contentType))
        {
            throw new IllegalArgumentException("Not a legal content-type");
        }

        int indexOfSlash = contentType.indexOf("/");
        if (indexOfSlash > 0)
        {
            String topLevelType = contentType.substring(0, indexOfSlash);
            contentType = contentType.substring(indexOfSlash + 1);

            getMediaDescriptor(0).setMediatype(topLevelType);
            getMediaDescriptor(0).setFormat(contentType);
            setInitiated(true);
        }
        else
        {
            throw new IllegalArgumentException("Unknown format of content type");
        }
    }

    public String getContentType()
    {
        // Null unless both media type and format are set.
        if("".equals(getMediaDescriptor(0).getType()))
        {
            return null;
        }
        if("".equals(getMediaDescriptor(0).getFormat()))
        {
            return null;
        }
        return getMediaDescriptor(0).getType() + "/" + getMediaDescriptor(0).getFormat();
    }

    /**
     * These static accessors give other code in the package the local connection, the lock, and
     * the queue it must share with receive.
     */
    static DatagramConnection getLocalConnection(BasicUnreliableMediaImpl media)
    {
        return media.localConnection;
    }

    static Object getReceiveLock(BasicUnreliableMediaImpl media)
    {
        return media.receiveLock;
    }

    static Vector getReceivedDatagrams(BasicUnreliableMediaImpl media)
    {
        return media.receivedDatagrams;
    }

    // Passes received content to the application listener, if one is set
    static void notifyContentReceived(BasicUnreliableMediaImpl media, BasicUnreliableMedia receivedMedia)
    {
        if (media.listener != null)
        {
            try
            {
                media.listener.contentReceived(receivedMedia);
            }
            catch (Exception e)
            {
                // Any exception from the application's listener is caught and logged, so it does
                // not propagate to the code delivering the notification.
                Log.error("Application callback implementation throws exception", e);
            }
        }
    }
}
