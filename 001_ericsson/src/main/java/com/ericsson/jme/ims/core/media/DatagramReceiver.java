/*
 * Runs a background loop that receives datagrams on the owning unreliable media's connection and
 * queues them. Each pass allocates a datagram of the connection's maximum length and blocks in
 * receive. It then appends the datagram to the owner's list under the owner's receive lock and
 * notifies the owner that content arrived for the media. The loop ends after stopReceiving, or on
 * any exception, including the InterruptedIOException that closing the connection raises.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.Log;

import java.io.InterruptedIOException;

import javax.microedition.io.Datagram;

import javay.microedition.ims.core.media.BasicUnreliableMedia;

/**
 * Listener for incoming datagrams for the unreliable media implementation.
 */
final class DatagramReceiver extends Thread {
   /** Reference to the owning media */
   private final BasicUnreliableMediaImpl owner;
   /** The media to deliver via callback */
   private BasicUnreliableMedia media;
   /** True while this receiver should keep on receiving datagrams */
   private volatile boolean running;


   DatagramReceiver(BasicUnreliableMediaImpl owner, BasicUnreliableMedia media) {
      super();
      this.owner = owner;
      running = true;
      this.media = media;
   }

   public final void run() {
      while (running) {
         try {
            Datagram dg = BasicUnreliableMediaImpl.getLocalConnection(owner)
                  .newDatagram(BasicUnreliableMediaImpl.getLocalConnection(owner).getMaximumLength());
            BasicUnreliableMediaImpl.getLocalConnection(owner).receive(dg);
            // Appending under the owner's receive lock keeps the list consistent with other code
            // that synchronizes on the same lock.
            synchronized (BasicUnreliableMediaImpl.getReceiveLock(owner)) {
               BasicUnreliableMediaImpl.getReceivedDatagrams(owner).addElement(dg);
            }
            BasicUnreliableMediaImpl.notifyContentReceived(owner, media);
         } catch (InterruptedIOException e) {
            Log.debug("Receiving socket closed in UPD media, closing media", e);
            running = false;
         } catch (Exception e) {
            Log.error("Error while receiving new datagram, closing media", e);
            running = false;
         }
      }
   }

   public final void stopReceiving() {
      running = false;
   }


}
