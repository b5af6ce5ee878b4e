package com.ericsson.jme.ims.platform;

import java.io.IOException;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

/**
 * The side that waits for the remote end to open the TCP connection on its listening socket.
 */
final class PassiveConnection extends ConnectionSetup {

  PassiveConnection(TCPConnection owner, SocketConnection socket) {
    super(owner, socket);
  }

  void connect(String url) {
    throw new IllegalStateException("A passive connection does not connect");
  }

  void accept(final ServerSocketConnection serverSocket) {
    startSetup(new Setup() {
      public SocketConnection open() throws IOException {
        return (SocketConnection) serverSocket.acceptAndOpen();
      }
    });
  }

  TCPConnection.SetupMode getSetupMode() {
    return TCPConnection.SetupMode.SETUP_PASSIVE;
  }
}
