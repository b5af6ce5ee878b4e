/*
 * Holds the socket and streams of one TCPConnection while they are being built. A subclass's
 * connect or accept gives startSetup the step that opens the socket, and that step runs on a new
 * thread. When it returns, the socket and both of its streams are stored under the owner's lock,
 * and notifyConnectionEstablished is called after that. Until then the stream getters throw
 * IllegalStateException, so callers have to wait for the notification before they read or write.
 */
package com.ericsson.jme.ims.platform;

import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

/**
 * Builds the socket of a TCPConnection on its own thread, by opening (ActiveConnection) or
 * accepting (PassiveConnection) it, and tells the TCPConnection's listeners once it stands.
 */
abstract class ConnectionSetup {
  protected final TCPConnection owner;
  private SocketConnection socket;
  private InputStream inputStream;
  private OutputStream outputStream;

  ConnectionSetup(TCPConnection owner, SocketConnection socket) {
    this.owner = owner;
    this.socket = socket;
  }

  abstract void connect(String url);

  abstract void accept(ServerSocketConnection serverSocket);

  abstract TCPConnection.SetupMode getSetupMode();

  /** Runs the setup on a new thread; a failure is logged and no listener hears of it. */
  protected final void startSetup(final Setup setup) {
    new Thread() {
      public void run() {
        try {
          SocketConnection established = setup.open();
          // The socket and both streams are stored inside the same lock that the getters take, so
          // a getter sees either all of them set or none of them.
          synchronized (TCPConnection.getLock(owner)) {
            socket = established;
            inputStream = established.openInputStream();
            outputStream = established.openOutputStream();
          }
          // The notification is sent outside the lock and after the streams are set, so a listener
          // that asks for a stream at once finds it ready.
          owner.notifyConnectionEstablished();
        } catch (IOException e) {
          Log.error("ConnectionSetup: " + getSetupMode() + " failed", e);
        }
      }
    }.start();
  }

  interface Setup {
    SocketConnection open() throws IOException;
  }

  InputStream getInputStream() throws IOException {
    synchronized (TCPConnection.getLock(owner)) {
      if (inputStream == null) {
        throw new IllegalStateException("Not connected");
      }
      return inputStream;
    }
  }

  OutputStream getOutputStream() throws IOException {
    synchronized (TCPConnection.getLock(owner)) {
      if (outputStream == null) {
        throw new IllegalStateException("Not connected");
      }
      return outputStream;
    }
  }

  /**
   * This reads whatever socket the field holds, which is the one given to the constructor until a
   * setup replaces it.
   */
  String getLocalAddress() throws IOException {
    return socket.getLocalAddress() + ":" + socket.getLocalPort();
  }

  String getRemoteAddress() throws IOException {
    return socket.getAddress() + ":" + socket.getPort();
  }
}
