/*
 * Holds a fixed view of a stream media's descriptors and stream type as they appear in a proposal;
 * StreamMediaImpl.createMediaProposal builds it. getStreamType answers from the stored value.
 * Every player, source, type and quality operation throws IllegalStateException, so a proposal can
 * be inspected but never configured or played.
 */
package com.ericsson.jme.ims.core.media;

import javax.microedition.media.Player;

import javay.microedition.ims.core.media.StreamMedia;

/**
 * A stream media proposal.
 *
 */
public class StreamMediaProposalImpl extends MediaProposalImpl implements StreamMedia  {

   /**
    * Fixed at construction; setStreamType always throws, so this value never changes afterwards.
    */
   private int streamType;
   
   
   /** 
    *   Creates a new stream media proposal.
    * 
    *   @param   descriptors An array MediaDescriptors that represent all media that should be used.
    *   @param   streamType The type of stream that is to be sent from this media.
    */
   public StreamMediaProposalImpl(MediaDescriptorImpl[] descriptors, 
            int streamType) {
      // The descriptors are handed to MediaProposalImpl, and only the stream type is kept here.
      super(descriptors);
      this.streamType = streamType;
   }


   /** Not allowed on media proposals.
    */
   public Player getReceivingPlayer() {
      throw new IllegalStateException("Operation not allowed on media proposals");
   }


   /** Not allowed on media proposals.
    */
   public Player getSendingPlayer() {
      throw new IllegalStateException("Operation not allowed on media proposals");
   }

   /** Getting the type of stream sent from this media.
    *  @return The type of the stream
    */
   public int getStreamType() {
      return streamType;
   }

   /** Not allowed on media proposals.
    */
   public void setPreferredQuality(int quality) {
      throw new IllegalStateException("Operation not allowed on media proposals");
   }

   /** Not allowed on media proposals.
    */
   public void setSource(String source) {
      throw new IllegalStateException("Operation not allowed on media proposals");
   }

   /** Not allowed on media proposals.
    */
   public void setStreamType(int type) {
      throw new IllegalStateException("Operation not allowed on media proposals");
   }
}
