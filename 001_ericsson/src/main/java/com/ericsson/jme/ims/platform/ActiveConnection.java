package com.ericsson.jme.ims.platform;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

/**
 * The side that opens the TCP connection, to the host and port of the remote MSRP URL.
 */
final class ActiveConnection extends ConnectionSetup {

  ActiveConnection(TCPConnection owner, SocketConnection socket) {
    super(owner, socket);
  }

  void connect(final String url) {
    startSetup(new Setup() {
      public SocketConnection open() throws IOException {
        return (SocketConnection) Connector.open("socket://" + TCPConnection.parseHost(owner, url));
      }
    });
  }

  void accept(ServerSocketConnection serverSocket) {
    throw new IllegalStateException("An active connection does not accept");
  }

  TCPConnection.SetupMode getSetupMode() {
    return TCPConnection.SetupMode.SETUP_ACTIVE;
  }
}
