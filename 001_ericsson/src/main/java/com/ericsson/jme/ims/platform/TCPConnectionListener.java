package com.ericsson.jme.ims.platform;

/**
 * Interface for notifying listeners of events.
 */
public interface TCPConnectionListener {
  /**
   * Notifies that the connection is established and ready for use.
   *
   * @param source The connection that have been established.
   */
  void connectionEstablished(TCPConnection source);
}
