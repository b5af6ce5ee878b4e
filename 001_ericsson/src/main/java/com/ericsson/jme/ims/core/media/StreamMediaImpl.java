/*
 * Represents a live RTP audio and/or video stream in a session, built either locally as an offer
 * or from a remote offer as the answer. Both constructors produce SDP-style media descriptors on
 * two ports that are picked once per object. While the media is inactive, setSource and
 * setStreamType configure it, and setStreamType rebuilds the descriptors. Once the media is
 * active, getReceivingPlayer and getSendingPlayer create and realize a Player on first use.
 * createMediaProposal packages the current descriptors and stream type into a
 * StreamMediaProposalImpl.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import javay.microedition.ims.core.media.StreamMedia;

/**
 * A media content container for voice and live video.
 */
public class StreamMediaImpl extends MediaImpl implements StreamMedia {
   /**
    * Both ports are picked once when the object is built, so descriptors rebuilt by setStreamType
    * keep the same audio and video ports.
    */
   private int audioPort = generateRandomPort();
   private int videoPort = generateRandomPort();
   /**
    * 1 means audio, 2 video and 3 audio and video; buildDescriptors throws on any other value.
    */
   private int streamType;
   
   /**
    * Locator passed to Manager.createPlayer for the sending player; set from the offer by the
    * answering constructor or later by setSource.
    */
   private String source;
   /**
    * Each player is created and realized on first request and then returned on every later call.
    */
   private Player receivingPlayer;
   private Player sendingPlayer;
   

   /**
    * This constructor will create a new StreamMediaImpl to use for offering/receiving media streams.
    * 
    * @param localHost The local ip address of the device.
    * @param direction The StreamMedia's media direction.
    */
   public StreamMediaImpl(String localHost, int direction) {
      Log.debug("Creating StreamMedia");
      // Audio only
      streamType = 1;
      // The offering side always starts as audio only; switching to video or audio and video goes
      // through setStreamType before activation.
      buildDescriptors(localHost, direction);
   }

   /**
    * This constructor will make a new StreamMediaImpl from a media offer.
    * 
    * @param localIpAddress The local ip address of the device.
    * @param offeredDescriptors The media section of the media offer.
    */
   public StreamMediaImpl(String localIpAddress, MediaDescriptorImpl[] offeredDescriptors) {
      Log.debug("Creating BasicReliableMedia");

      MediaDescriptorImpl[] descriptors = new MediaDescriptorImpl[offeredDescriptors.length];
      boolean hasAudio = false;
      boolean hasVideo = false;

      // Create media descriptors for answer
      for (int i = 0; i < offeredDescriptors.length; i++) {
         // Each answer line starts from a copy of the offered line, is given this media as owner
         // and has its transport forced to RTP/AVP.
         descriptors[i] = offeredDescriptors[i].createCopy();
         descriptors[i].setMedia(this);
         descriptors[i].setTransport("RTP/AVP");

         // Only the type "audio" gets audioPort; every other type is counted as video and gets
         // videoPort, so two non-audio lines share one port.
         if ("audio".equals(descriptors[i].getType())) {
            descriptors[i].setPort(audioPort);
            hasAudio = true;
         }
         else {
            descriptors[i].setPort(videoPort);
            hasVideo = true;
         }
      }

      // Set stream type to audio/video/audio_video
      if (hasAudio) {
         if (hasVideo) {
            streamType = 3;
            Log.debug("StreamMediaImpl.StreamMediaImpl() Media offer is audio/video");
            source = "capture://audio_video";
         }
         else {
            streamType = 1;
            Log.debug("StreamMediaImpl.StreamMediaImpl() Media offer is audio");
            source = "capture://audio";
         }
      }
      else {
         streamType = 2;
         Log.debug("StreamMediaImpl.StreamMediaImpl() Media offer is video");
         source = "capture://video";
      }

      // Set media direction
      int mediaDirection = MediaImpl.getOppositeDirection(offeredDescriptors[0].getMediaDirection());

      Vector tempVect = new Vector();
      for (int i = 0; i < descriptors.length; i++) {
         descriptors[i].setMediaDirection(mediaDirection);
         // Every line advertises the local address as its connection address.
         descriptors[i].setConnectionAddress(localIpAddress);
         tempVect.addElement(descriptors[i]);
      }
      
      this.setMediaDescriptors(descriptors);
   }

   
   /**
    * Build media descriptors for this media object based on the automatically generated rtp ports.
    * 
    * @param localHost The local ip address of the device.
    * @param mediaDirection The media direction to set on the descriptors.
    */
   private void buildDescriptors(String localHost, int mediaDirection) {
      Vector tempVect = new Vector();
      MediaDescriptorImpl descr;
      // In type 3 the audio line is added before the video line, so descriptor 0 is the audio
      // line, which is where setStreamType reads the connection address.
      switch (streamType) {
         case 1: // audio
            descr = createAudioDescriptor(localHost);
            tempVect.addElement(descr);
            break;

         case 2: // video
            descr = createVideoDescriptor(localHost);
            tempVect.addElement(descr);
            break;

         case 3: // audio and video
            MediaDescriptorImpl audioDescr = createAudioDescriptor(localHost);
            MediaDescriptorImpl videoDescr = createVideoDescriptor(localHost);

            tempVect.addElement(audioDescr);
            tempVect.addElement(videoDescr);
            break;

         default:
            throw new RuntimeException("Illegal StreamMedia state, streamType is " + streamType);
      }

      // Direction is set in a separate pass because the two create helpers do not take it.
      for (int i = 0; i < tempVect.size(); i++) {
         descr = (MediaDescriptorImpl) tempVect.elementAt(i);
         descr.setMediaDirection(mediaDirection);
      }

      // The whole new set goes to setMediaDescriptors, which is how a type change in setStreamType
      // swaps the lines.
      setMediaDescriptors(tempVect);
   }

   /**
    * Build a audio media descriptor for this media object based on the automatically generated rtp port.
    * 
    * @param localHost The local ip address of the device.
    * @return The audio media descriptor.
    */
   private MediaDescriptorImpl createAudioDescriptor(String localHost) {
      // Offers formats 0, 8 and 97 in that order, each with an rtpmap attribute that names its
      // codec at an 8000 Hz clock rate.
      MediaDescriptorImpl descr = new MediaDescriptorImpl(this, "audio", audioPort, "RTP/AVP", "0 8 97",
         localHost, new String[0]);
      descr.addAttributeInternal("rtpmap:0 PCMU/8000");
      descr.addAttributeInternal("rtpmap:8 PCMA/8000");
      descr.addAttributeInternal("rtpmap:97 iLBC/8000");
      return descr;
   }

   /**
    * Build a video media descriptor for this media object based on the automatically generated rtp port.
    * 
    * @param localHost The local ip address of the device.
    * @return The video media descriptor.
    */
   private MediaDescriptorImpl createVideoDescriptor(String localHost) {
      // Formats 31 and 32 are offered with the 90000 Hz clock rate used for RTP video.
      MediaDescriptorImpl descr = new MediaDescriptorImpl(this, "video", videoPort, "RTP/AVP", "31 32"
         , localHost, new String[0]);
      descr.addAttributeInternal("rtpmap:31 H261/90000");
      descr.addAttributeInternal("rtpmap:32 MPV/90000");
      return descr;
   }
   

   /** Set the source media for the sending player.
    *  
    *  @param source The source media for the sending player.
    *         For a capture device, see {@link #setStreamType}.
    *         The source must start with "file://" or "capture://"
    */
   public void setSource(String source) {
      // Validation runs before the state check, so a malformed source throws
      // IllegalArgumentException in any state, and null is rejected the same way.
      boolean valid = false;
      if (source != null) {
         if (source.startsWith("file://")) {
            valid = true;
         }
         else if (source.startsWith("capture://")) {
            String device = source.substring("capture://".length());
            if ("audio".equals(device) || "video".equals(device) || "audio_video".equals(device)) {
               valid = true;
            }
            else if (device.length() >= 1) {
               // Other capture devices may only consist of letters and digits
               valid = true;
               for (int i = 0; i < device.length(); i++) {
                  char ch = device.charAt(i);
                  boolean isLetter = Character.toLowerCase(ch) != ch || Character.toUpperCase(ch) != ch;
                  if (!Character.isDigit(ch) && !isLetter) {
                     valid = false;
                     break;
                  }
               }
            }
         }
      }
      if (!valid) {
         throw new IllegalArgumentException("Invalid stream media source: " + source);
      }
      
      if (getState() != STATE_INACTIVE) {
         throw new IllegalStateException("State must be STATE_INACTIVE, state: " + getState());
      }
      
      this.source = source;
      
      setInitiated(true);
   }


   /** Set the type of stream that is to be sent by terminal device.
    *  
    *  @param streamType The type of the stream (1: audio, 2: video, 3: audio and video)
    */
   public void setStreamType(int streamType) {
      if (getState() != STATE_INACTIVE) {
         throw new IllegalStateException("State must be STATE_INACTIVE, state: " + getState());
      }
      if ((streamType != 1) && (streamType != 3) && (streamType != 2)) {
         throw new IllegalArgumentException("Unknown stream type: " + streamType);
      }

      // Update descriptors if type has been changed
      if (this.streamType != streamType) {
         this.streamType = streamType;
         // The rebuilt set reuses the connection address of descriptor 0, the current direction
         // and the fixed ports. Example: switching from 1 to 3 yields an audio line on audioPort
         // followed by a video line on videoPort.
         String localHost = getMediaDescriptor(0).getConnectionAddress();
         buildDescriptors(localHost, getDirection());
      }
   }

   /** Get the type of stream sent from this media.
    *  @return The type of the stream (1: audio, 2: video, 3: audio and video)
    */
   public int getStreamType() {
      return streamType;
   }

   /** Get the player that lets the application receive media.
    *  The StreamMedia object must be {@link javay.microedition.ims.core.media.Media#STATE_ACTIVE}. 
    *  The player is created and realized on the first call.
    *  @return The receiving player.
    */
   public Player getReceivingPlayer() {
      // Receiving needs STATE_ACTIVE and DIRECTION_RECEIVE or DIRECTION_SEND_RECEIVE.
      // DIRECTION_SEND_RECEIVE also passes the send check, so it permits both.
      if (getState() != STATE_ACTIVE) {
         throw new IllegalStateException("State must be STATE_ACTIVE, state: " + getState());
      }
      if ((getDirection() != DIRECTION_RECEIVE) && (getDirection() != DIRECTION_SEND_RECEIVE)) {
         throw new IllegalStateException("Media can not receive, direction is: " + getDirection());
      }
      
      if (receivingPlayer == null) {
         try {
            // The receiving player comes from the platform integration and is chosen by stream
            // type, not built from the source locator.
            Player player = PlatformIntegrationHandler.getPlatformIntegration().getFakeReceivingPlayer(getStreamType());
            Log.debug("Realizing receiving player...");
            player.realize();
            receivingPlayer = player;
            Log.debug("Receiving player realized.");
         } catch (IOException e) {
            // IOException and MediaException are logged and rethrown as RuntimeException because
            // the method declares no checked exceptions.
            String msg = "Exception when creating/realizing player: " + e;
            Log.error(msg, e);
            Log.debug("No exception defined in the API for this.");
            throw new RuntimeException(msg);
         } catch (MediaException e) {
            String msg = "Exception when creating/realizing player: " + e;
            Log.error(msg, e);
            Log.debug("No exception defined in the API for this.");
            throw new RuntimeException(msg);
         }
      }
      return receivingPlayer;
   }
   

   /** Get the player that makes it possible to send media.   
    *  The StreamMedia object must be {@link javay.microedition.ims.core.media.Media#STATE_ACTIVE}. 
    *  The player is created from the source and realized on the first call.
    *  @return The sending player.
    */
   public Player getSendingPlayer() {
      if (getState() != STATE_ACTIVE) {
         throw new IllegalStateException("State must be STATE_ACTIVE, state: " + getState());
      }
      if ((getDirection() != DIRECTION_SEND) && (getDirection() != DIRECTION_SEND_RECEIVE)) {
         throw new IllegalStateException("Media can not send, direction is: " + getDirection());
      }
      
      if (sendingPlayer == null) {
         try {
            Log.debug("Creating sending player...");
            // The sending player is built from source, so the answering constructor or setSource
            // must have set it before the media became active.
            Player player = Manager.createPlayer(source);
            Log.debug("Realizing sending player...");
            player.realize();
            sendingPlayer = player;
            Log.debug("Player realized.");
         } catch (IOException e) {
            String msg = "Exception when creating/realizing player: " + e;
            Log.error(msg, e);
            Log.debug("No exception defined in the API for this.");
            throw new RuntimeException(msg);
         } catch (MediaException e) {
            String msg = "Exception when creating/realizing player: " + e;
            Log.error(msg, e);
            Log.debug("No exception defined in the API for this.");
            throw new RuntimeException(msg);
         }
      }
      return sendingPlayer;
   }


   /** Set a preferred quality setting for the media.
    * The value is validated but not stored.
    * This method must not be invoked if the {@link javay.microedition.ims.core.media.Media#getState state} of the media object
    * is different from {@link javay.microedition.ims.core.media.Media#STATE_INACTIVE}.
    *
    * @param quality - The quality setting, 1, 2 or 3
    * @throws IllegalStateException - if the media's state is different from STATE_INACTIVE.
    * @throws IllegalArgumentException - if the quality argument does not represent a valid quality setting 
    */
   public void setPreferredQuality(int quality) {
      if (getState() != STATE_INACTIVE) {
         throw new IllegalStateException("State must be STATE_INACTIVE, state: " + getState());
      }
      if ((quality != 3) && (quality != 1) && (quality != 2)) {
         throw new IllegalArgumentException("Not a valid quality: " + quality);
      }
   }

   public void preprocessMedia() throws IOException {

   }

   public void postprocessMedia() {

   }



   public MediaProposalImpl createMediaProposal() {
      // The proposal gets the current descriptors and stream type, so it reflects any
      // setStreamType call made before it was created.
      return new StreamMediaProposalImpl(
         (MediaDescriptorImpl[]) getMediaDescriptors(), this.getStreamType());
   }

   public void setParametersFromMediaAnswer(MediaDescriptorImpl desc) {
      // Nothing to do
   }

   /**
    * Create and return an audio descriptor with parameters suitable for capability discovery.
    *  @param localHost The local ip address of the device.
    *  @return A descriptor with unprocessed parameters.
    */
   public static MediaDescriptorImpl createCapabilityAudioDesc(String localHost) {
      // Carries the same formats and rtpmap attributes as createAudioDescriptor, but with port 0
      // and no owning media.
      MediaDescriptorImpl streamAudioDesc = new MediaDescriptorImpl("audio", 0, "RTP/AVP", "0 8 97", localHost, new String[0]);
      streamAudioDesc.addAttributeInternal("rtpmap:0 PCMU/8000");
      streamAudioDesc.addAttributeInternal("rtpmap:8 PCMA/8000");
      streamAudioDesc.addAttributeInternal("rtpmap:97 iLBC/8000");
      return streamAudioDesc;
   }

   /**
    * Create and return a video descriptor with parameters suitable for capability discovery.
    *  @param localHost The local ip address of the device.
    *  @return A descriptor with unprocessed parameters.
    */
   public static MediaDescriptorImpl createCapabilityVideoDesc(String localHost) {
      // Same as createVideoDescriptor, but with port 0 and no owning media.
      MediaDescriptorImpl streamVideoDesc = new MediaDescriptorImpl("video", 0, "RTP/AVP", "31 32", localHost, new String[0]);
      streamVideoDesc.addAttributeInternal("rtpmap:31 H261/90000");
      streamVideoDesc.addAttributeInternal("rtpmap:32 MPV/90000");
      return streamVideoDesc;
   }
}
