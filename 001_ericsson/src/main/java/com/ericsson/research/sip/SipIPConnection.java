/*
 * Base class for SIP transport connections, with a shared static table that maps connectionKey
 * strings to live connections so getConnection and openServerPort reuse them. UDP uses one key for
 * every address, so a single UDP connection serves all peers and getConnection only retargets its
 * remote host and port. A connection may carry a keep-alive interval from SIP_KEEPALIVE_TIMER;
 * releaseOrKeepAlive then writes a blank-line keep-alive and reschedules a task on one shared
 * timer, and otherwise closes. close removes every table entry pointing at the connection, cancels
 * its pending task and drops the socket and core.
 */
package com.ericsson.research.sip;

import com.ericsson.research.Configuration;
import com.ericsson.research.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.UDPDatagramConnection;

/**
 * The super class of the Sip IP connection objects
 *
 */
public abstract class SipIPConnection {

	/**
	 * Returns the transport of the class
	 * @return the transport name
	 */
	protected abstract String getTransport();
	/**
	 * Closes the connection
	 * @throws SipEngineException
	 */
	protected abstract void closeSocket()throws SipEngineException;
	/**
	 * Opens the output stream
	 * @return The output stream
	 * @throws SipEngineException
	 */
	protected abstract OutputStream openOutputStream() throws SipEngineException;
	/**
	 * Opens the input stream
	 * @return The stream
	 * @throws SipEngineException
	 */
	protected abstract InputStream openInputStream()throws SipEngineException;

	/**
	 * @return the local address of the connection
	 */
	public abstract String getLocalAddress();

	/**
	 * @return the local port of the connection
	 */
	public abstract int getLocalPort();
	/**
	 * @return the host of the remote party
	 */
	public abstract String getRemoteHost();
	/**
	 * @return the remote port of the remote party
	 */
	public abstract int getRemotePort();

	/**
	 * Shared by every subclass; closeAll empties it by closing each stored connection in turn.
	 */
	protected static final Hashtable connections = new Hashtable();

	/**
	 * Cached after the first successful lookup, so later calls skip both the configuration and the
	 * datagram probe.
	 */
	private static String localIpAddress=null;
	private TimerTask timeoutTask;
	private Thread receiverThread;
	/**
	 * Counts the transactions holding this connection; transactionTerminated closes a TCP or TLS
	 * connection only when this is zero.
	 */
	private int reservationCount = 0;
	protected SipCore core;
	protected boolean closed;
	protected OutputStream outputStream;
	/**
	 * Keep-alive period in milliseconds, or null when none is set or the configured seconds were
	 * zero; null makes releaseOrKeepAlive close instead.
	 */
	private Integer keepAliveInterval;
	/**
	 * Seconds used for UDP server ports when SIP_KEEPALIVE_TIMER is not configured.
	 */
	private static String defaultKeepAlive="150";
	private static final Timer keepAliveTimer = new Timer();
	/**
	 * Writes two empty line endings, which form no SIP message; a write failure is wrapped in
	 * SipEngineException.
	 */
	protected void sendKeepAlive() throws SipEngineException{
		outputStream = openOutputStream();

		String msg = "\r\n\r\n";
		try {
			outputStream.write(msg.getBytes());
			outputStream.flush();
		}catch(IOException e){

			throw new SipEngineException(e);
		}

	}
	public void increaseReservationCount(){
		reservationCount++;
	}
	public void decreaseReservationCount(){
		reservationCount--;
	}
	/**
	 * For UDP the connection stays open and only its pending timer task is cancelled; for other
	 * transports it is closed once no reservations remain. A key with no stored connection does
	 * nothing.
	 */
	public static void transactionTerminated(String ipaddr, int port,String transport) throws SipEngineException {

		SipIPConnection ic = (SipIPConnection)connections.get(connectionKey(ipaddr, port, transport));
		if (ic instanceof SipUDPConnection) {
			ic.cancelTimeout();
			return;
		}
		if(ic!=null) {
			Logger.log("Transaction terminated. Counter = " + ic.reservationCount, 16);
			if(ic.reservationCount==0)
				ic.close();
		}

	}

	protected  SipIPConnection(SipCore core) {
	    this.core = core;
	}

	/**
	 * Returns whether a task was pending; the same field holds the keep-alive task, so cancelling
	 * here also stops the next keep-alive.
	 */
	protected final boolean cancelTimeout() {
	        if(timeoutTask != null) {
	            this.timeoutTask.cancel();
	            this.timeoutTask = null;
	            return true;
	        }

	        return false;
	}

	/**
	 * With an interval it sends one keep-alive now and arms the next one; without an interval it
	 * closes the connection.
	 */
	protected final void releaseOrKeepAlive() throws SipEngineException {
		if(keepAliveInterval!=null){
			//Try to send a keep alive request
			sendKeepAlive();
			//Insert into keepalive timer
			scheduleKeepAlive();
		}
		else
			close();

	}
	/**
	 * Converts configured seconds to milliseconds, e.g. 150 becomes 150000; zero disables
	 * keep-alive by storing null.
	 */
	private void setKeepAliveSeconds(Integer keepAliveSeconds){
		if(keepAliveSeconds.intValue()==0)
			this.keepAliveInterval=null;
		else
			this.keepAliveInterval=new Integer(keepAliveSeconds.intValue()*1000);//Multiply by 1000 keep alive intervall is in milliseconds

	}
	/**
	 * Any earlier task is cancelled first so only one is pending; with no interval the delay is
	 * 32000 ms.
	 */
	protected final void scheduleKeepAlive() {
		cancelTimeout();
		this.timeoutTask = new KeepAliveTask(this);
		keepAliveTimer.schedule(timeoutTask,(keepAliveInterval==null?32000:keepAliveInterval.intValue()) );
	}



	/**
	 * <p>Finds the local IP address of the device: the LOCAL_IP setting, else by opening a datagram connection.</p>
	 *
	 * @return Returns the device's local IP address or null if it could not be found.
	 */

	public static String getLocalIPAddress() {


		// The configured value wins over probing; the probe opens an unbound datagram connection
		// only to read the address the platform assigns, and closes it even if that read throws.
		if(localIpAddress == null)
			localIpAddress = Configuration.getProperty("LOCAL_IP");
		if(localIpAddress == null) {
			try {
				UDPDatagramConnection tempConn = (UDPDatagramConnection)Connector.open("datagram://:0");
				try {
					localIpAddress = tempConn.getLocalAddress();
				} finally {
					tempConn.close();
				}
			} catch(IOException ex) {
				Logger.log("IP getLocalIPAddress(): " + ex.getMessage(), 128);
			}
		}

		return localIpAddress;
	}
	/**
	 * All UDP traffic maps to the single key "udp" whatever the address and port; other transports
	 * use host:port/transport with an empty host for server ports, e.g. null, 5060, "TCP" gives
	 * ":5060/tcp".
	 */
	protected static String connectionKey(String ipaddr, int port, String transport){
		if("udp".equalsIgnoreCase(transport))
			return transport.toLowerCase();
		StringBuffer sb = new StringBuffer(ipaddr != null ? ipaddr : "");
    	sb.append(":");sb.append(port);
    	sb.append("/");sb.append(transport.toLowerCase());
    	return sb.toString();
	}
	/**
	 * Looks up or creates a connection; with a null ipaddr a TCP or TLS connection is built from
	 * the port and true, otherwise one to the given peer. UDP is never created here and must
	 * already be stored by openServerPort, or an exception is thrown.
	 */
	public static SipIPConnection getConnection(SipCore core, String ipaddr, int port, String transport) throws SipEngineException {

		String keepAlive=Configuration.getProperty("SIP_KEEPALIVE_TIMER");
		String key=connectionKey(ipaddr, port, transport);
		SipIPConnection sm = (SipIPConnection)connections.get(key);


		if(sm == null) {
			if("tls".equalsIgnoreCase(transport)) {
				if(ipaddr == null)
					sm = new SipTLSConnection(core,port,true);
				else
					sm = new SipTLSConnection(core,ipaddr,port);
			}
			else if("tcp".equalsIgnoreCase(transport)) {
				if(ipaddr == null)
					sm = new SipTCPConnection(core,port,true);
				else
					sm = new SipTCPConnection(core,ipaddr,port);
			}
			else if("udp".equalsIgnoreCase(transport)) {
				throw new SipEngineException("Unable to find an open UDP server port");
			}

			// Reached for a transport name other than tls, tcp or udp.
			if(sm == null) throw new SipEngineException("Unsupported transport " + transport);
			// Only newly created connections take the keep-alive setting; a non-numeric value
			// makes Integer.valueOf throw NumberFormatException.
			if(keepAlive!=null){
				sm.setKeepAliveSeconds(Integer.valueOf(keepAlive));
				Logger.log("SET KEEPALIVE " + keepAlive, 16);
			}
			connections.put(key, sm);

		}

		// The shared UDP connection is pointed at the peer of each call, so it sends to whichever
		// peer was set last.
		if ("udp".equalsIgnoreCase(transport) && ipaddr != null) {
			((SipUDPConnection)sm).setRemoteHost(ipaddr);
			((SipUDPConnection)sm).setRemotePort(port);
		}
		return sm;
	}

	/**
	 * Reuses a stored server connection; because all UDP shares one key, a stored UDP connection
	 * on another port is closed and replaced.
	 */
	public static SipIPConnection openServerPort(SipCore core, int port, String transport) throws SipEngineException {
		String key=connectionKey(null, port, transport);
		SipIPConnection sc = (SipIPConnection)connections.get(key);

		if(sc == null) {
			if ("tcp".equalsIgnoreCase(transport)) {
				sc = new SipTCPConnection(core, port,false);
				connections.put(key, sc);
			} else if ("udp".equalsIgnoreCase(transport)) {
				sc = new SipUDPConnection(core, port,false);
				connections.put(key, sc);
			} else if ("tls".equalsIgnoreCase(transport)) {
				sc = new SipTLSConnection(core, port,false);
				connections.put(key, sc);
			} else {
				throw new SipEngineException("Unsupported transport " + transport);
			}
		}
		else if ("udp".equalsIgnoreCase(transport) && sc.getLocalPort() != port) {
			// Close the UDP socket and reopen it on the new port
			sc.close();
			sc = new SipUDPConnection(core, port,false);
			connections.put(key, sc);
		}

		// UDP server ports always set keep-alive, falling back to defaultKeepAlive of 150 seconds;
		// a configured 0 leaves it disabled.
		if("udp".equalsIgnoreCase(transport)){
			String kaSet=Configuration.getProperty("SIP_KEEPALIVE_TIMER");
			if(kaSet==null)
				kaSet=defaultKeepAlive;
			sc.setKeepAliveSeconds(Integer.valueOf(kaSet));
		}
		return sc;
	}

	protected static void closeAll() throws SipEngineException {
		// close() removes every key of its connection, so each round takes the first one left.
		while (!connections.isEmpty()) {
			((SipIPConnection)connections.elements().nextElement()).close();
		}
		connections.clear();
	}

	/**
	 * Starts at most one receiver thread; close sets the thread field to null, so a later call can
	 * start a new one and resets closed.
	 */
	protected final void startReceiver() {
		if(receiverThread == null) {
			this.closed = false;
			receiverThread = new ReceiverThread(this);
			receiverThread.start();
		}
	}

	/**
	 * Fetches the output stream from the subclass on every send, writes the whole formatted
	 * message, then logs direction and addresses at level 128 and the body, with carriage returns
	 * turned into spaces, at level 256.
	 */
	protected void sendMessage(SipMessage sm) throws SipEngineException {
		if(sm == null) throw new NullPointerException();
		outputStream = openOutputStream();
		byte[] data = sm.format();
		try{
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException ioe) {
			Logger.log("IOException writing to socket",16);
			throw new SipEngineException(ioe);
		}

		Logger.logWithoutTimestamp("\n" + Logger.getTimestamp() + " [" + getLocalAddress() + ":" + getLocalPort() + "]--" + toString() + "-->[" + getRemoteHost() + ":" + getRemotePort() + "]\n",128);

		Logger.logWithoutTimestamp((new String(data)).replace('\r' , ' '),256);


	}
	/**
	 * Scans every key rather than one, so a connection stored under several keys leaves no entry
	 * behind; the socket is closed after the timer task is cancelled and before core is cleared.
	 */
	protected final void close() throws SipEngineException{
		if(this == null) throw new NullPointerException();
		Enumeration enu = connections.keys();
		while(enu.hasMoreElements()) {
			Object key = enu.nextElement();
			if(this.equals(connections.get(key))) {
				connections.remove(key);
			}
		}
		cancelTimeout();

		this.closed = true;
		receiverThread = null;
		closeSocket();
		core = null;
		Logger.log("Closed " + this,128);
	}
	/**
	 * Combines the transport with the identity hash, so log lines from sendMessage and close tell
	 * connections apart.
	 */
	public String toString() {
		return getTransport() + "(" + Integer.toHexString(this.hashCode()) + ")";
	}

}
