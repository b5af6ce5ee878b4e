/*
 * Sends one MSRP request on its own thread through the framed media's sender task, so the caller
 * never waits; any failure is only logged.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.media.MsrpSendRequest;

final class FileSendTask extends Thread {
   private final FramedMediaImpl media;

   private MsrpSendRequest request;

   public FileSendTask(FramedMediaImpl media, MsrpSendRequest request) {
      super();
      this.media = media;
      this.request = request;
   }

   public final void run()
   {
      try {
         FramedMediaImpl.getSenderTask(media).sendMessage(request);
      } catch (Exception e) {
         Log.error("Error sending message", e);
      }
   }
}
