package com.ericsson.jme.ims.platform;

import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ServerSocketConnection;

/**
 * TCPConnection is an abstraction of a TCP-connection.
 * Supports both the SetupModes:
 * SETUP_ACTIVE (TCP open connection) and SETUP_PASSIVE (TCP accept
 * connection). The connection must be configured with the setupMode, then
 * it is possible to add observers that will be notified about events.
 */
public final class TCPConnection {
  /**
   * Listeners are notified in the order they were added.
   */
  private Vector listeners = new Vector();
  private Object lock = new Object();
  private ConnectionSetup connection = null;
  //String that holds complete url
  private String url;

  /**
   * Constructs a TCPConnection-object, used for TCP-transport.
   *
   * @param setupModeValue SETUP_ACTIVE or SETUP_PASSIVE, what setupmode to use
   * @param url The url
   */
  public TCPConnection(final SetupMode setupModeValue, final String url) {
    Log.debug("Creating TCPConnection: " + setupModeValue.toString());
    // SETUP_ACTPASS, whose role was never settled by an answer, waits as the passive side on the
    // listening socket it offered.
    if (setupModeValue.equals(SetupMode.SETUP_ACTIVE)) {
      Log.debug("Creating ActiveConnection");
      connection = new ActiveConnection(this, null);
    } else {
      Log.debug("Creating PassiveConnection");
      connection = new PassiveConnection(this, null);
    }
    this.url = url;
    Log.debug("Done creating TCPConnection");
  }

  /**
   * Constructs a TCPConnection-object, used for TCP-transport.
   *
   * @param setupModeValue SETUP_ACTIVE or SETUP_PASSIVE, what setupmode to use
   * @param url The url
   * @param listenerArray Array containing LIstener-objects
   */
  public TCPConnection(final SetupMode setupModeValue,
                       final String url,
                       final TCPConnectionListener[] listenerArray) {
    this(setupModeValue, url);
    for (int i = 0; i < listenerArray.length; i++) {
      Log.debug("Adding TCPListener.");
      this.addObserver(listenerArray[i]);
    }
  }

  /**
   * Notifies listeners that connection is established.
   */
  protected void notifyConnectionEstablished() {
    // Runs on whatever thread calls it. A listener that throws stops the remaining listeners from
    // being notified.
    for (Enumeration i = listeners.elements(); i.hasMoreElements();) {
      ((TCPConnectionListener) i.nextElement()).connectionEstablished(this);
    }
  }

  /**
   * Build a connection to {@link #url}. The connection will be
   * connected once the connectionEstablished event has been
   * sent to all listeners.
   */
  public void connect() {
    connection.connect(url);
  }

  /**
   * Accepts the given ServerSocketConnection.
   * The connection will be connected once the connectionEstablished
   * event has been sent to all listeners.
   *
   * @param socket The server socket connection.
   */
  public void accept(ServerSocketConnection socket) {
    connection.accept(socket);
  }

  /**
   * Returns the OutputStream to write to server.
   *
   * @return OutputStreamhandler.
   * @throws IOException         IOException.
   * @throws IllegalStateException If connection stream or not created.
   */
  public OutputStream getOutputStream() throws IOException,
      IllegalStateException {
    return connection.getOutputStream();
  }

  /**
   * Returns the InputStream to read from server.
   *
   * @return InputStreamhandler.
   * @throws IOException In no valid connection.
   * @throws IllegalStateException If connection stream or not created.
   */
  public InputStream getInputStream() throws IOException,
      IllegalStateException {
    return connection.getInputStream();
  }

  /**
   * Adds listener to connection.
   *
   * @param listener The listener.
   */
  public void addObserver(final TCPConnectionListener listener) {
    listeners.addElement(listener);
  }

  /**
   * Returns the address of the local host.
   *
   * @return IP-amd port adress in the format hostAddres:port.
   * @throws IOException If no valid connection.
   */
  public String getLocalAddress() throws IOException {
    return connection.getLocalAddress();
  }

  /**
   * Returns the address of the remote host.
   *
   * @return IP-adress in the format hostAddres:port.
   * @throws IOException If no valid connection.
   */
  public String getRemoteAddress() throws IOException {
    return connection.getRemoteAddress();
  }

  /**
   * Returns the setup mode of the underlying connection.
   *
   * @return The setup mode.
   */
  public SetupMode getSetupMode() {
    return connection.getSetupMode();
  }

  /**
   * A fixed set of instances compared by their string value. SETUP_ACTPASS is also the fallback
   * for unknown input in valueOf.
   */
  public static final class SetupMode {

    private String value;

    private SetupMode(final String setupMode) {
      value = setupMode;
    }

    /**
     * Defines active setup mode, means connection is opened.
     */
    public static final SetupMode SETUP_ACTIVE =
        new SetupMode("active");

    /**
     * Defines passive setup mode, means thant accept call is made.
     */
    public static final SetupMode SETUP_PASSIVE =
        new SetupMode("passive");

    /**
     * Defines that both actpass setup mode is supported.
     */
    public static final SetupMode SETUP_ACTPASS =
        new SetupMode("actpass");

    /**
     * Method for comparing with SetupMode
     * Enumeration value used for equals.
     *
     * @param object The object to compare the setup mode with.
     * @return True if equal.
     */
    public boolean equals(Object object) {
      if (object == null) {
        return false;
      } else {
        return object instanceof SetupMode && ((SetupMode) object).value.equals(value);
      }
    }

    /**
     * Method for retrieving the hashCode of the SetupMode
     * Enumeration value used for equals.
     *
     * @return The hash integer.
     */
    public int hashCode() {
      return value.hashCode();
    }

    public static SetupMode valueOf(String setupModeString) {
      String match;

      // Accepts both "setup:active" and "active", case-insensitive. Unrecognized text maps to
      // SETUP_ACTPASS.
      if (setupModeString.startsWith("setup:")) {
        match = setupModeString.substring(6);
      } else {
        match = setupModeString;
      }

      if (SETUP_ACTIVE.value.equalsIgnoreCase(match)) {
        return SETUP_ACTIVE;
      } else if (SETUP_PASSIVE.value.equalsIgnoreCase(match)) {
        return SETUP_PASSIVE;
      } else {
        return SETUP_ACTPASS;
      }
    }

    public String toString() {
      return "setup:" + value;
    }
  }

  public static final class ConnectionType {

    private String value;

    private ConnectionType(final String connType) {
      value = connType;
    }

    /**
     * Defines that a new connection should be created.
     */
    public static final ConnectionType CONNECTION_NEW =
        new ConnectionType("new");

    /**
     * Defines that an exsiting/open connection should be used.
     */
    public static final ConnectionType CONNECTION_EXSTING =
        new ConnectionType("existing");

    /**
     * Method for comparing ConnectionType
     * Enumeration value used for equals.
     *
     * @param object The object to compare the connection type with.
     * @return True if equal.
     */
    public boolean equals(Object object) {
      if (object == null) {
        return false;
      } else {
        return object instanceof ConnectionType && ((ConnectionType) object).value.equals(value);
      }
    }

    /**
     * Method for retrieving the hashCode of the ConnectionType
     * Enumeration value used for equals.
     *
     * @return The hash integer.
     */
    public int hashCode() {
      return value.hashCode();
    }

    public static ConnectionType valueOf(String connectionTypeString) {
      String match;

      if (connectionTypeString.startsWith("connection:")) {
        // 11 is the length of "connection:". Anything other than "new" maps to CONNECTION_EXSTING.
        match = connectionTypeString.substring(11);
      } else {
        match = connectionTypeString;
      }

      if (CONNECTION_NEW.value.equalsIgnoreCase(match)) {
        return CONNECTION_NEW;
      } else {
        return CONNECTION_EXSTING;
      }
    }

    public String toString() {
      return "connection:" + value;
    }
  }

  /**
   * Parses out the host value from the uri.
   *
   * @param uri The uri.
   * @return The host.
   */
  static String parseHost(TCPConnection con, final String uri) {
    String nHost = uri.substring(uri.indexOf(":") + 3);
    int firstIndex = nHost.indexOf("/");
    if (firstIndex != -1) {
      nHost = nHost.substring(0, firstIndex);
    }
    return nHost;
  }

  /**
   * Returns the lock that is used.
   *
   * @param con The connection that have the lock.
   * @return The lock.
   */
  static Object getLock(TCPConnection con) {
    return con.lock;
  }
}
