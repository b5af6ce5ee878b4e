package com.ericsson.jme.ims.core.media;

import javay.microedition.ims.core.media.Media;
import javay.microedition.ims.core.media.MediaDescriptor;

/**
 * A proposed change to an active media: its own copies of the media descriptors, so that
 * changing the proposal leaves the media as it is until the update is accepted.
 */
public abstract class MediaProposalImpl implements Media {

    private MediaDescriptorImpl[] mediaDescriptors;

    protected MediaProposalImpl(MediaDescriptorImpl[] mediaDescriptors) {
        setMediaDescriptors(mediaDescriptors);
    }

    /** A proposal exists only for an active media. */
    public int getState() {
        return 3;
    }

    public MediaDescriptor[] getMediaDescriptors() {
        MediaDescriptorImpl[] copy = new MediaDescriptorImpl[mediaDescriptors.length];
        System.arraycopy(mediaDescriptors, 0, copy, 0, copy.length);
        return copy;
    }

    public void setMediaDescriptors(MediaDescriptorImpl[] mediaDescriptors) {
        this.mediaDescriptors = new MediaDescriptorImpl[mediaDescriptors.length];
        for (int i = 0; i < mediaDescriptors.length; i++) {
            this.mediaDescriptors[i] = mediaDescriptors[i].createCopy();
        }
    }

    // Directions: 0 = inactive, 1 = receive only, 2 = send only, 3 = send and receive
    public int getDirection() {
        return mediaDescriptors[0].getMediaDirection();
    }

    public void setDirectionInternal(int direction) {
        for (int i = 0; i < mediaDescriptors.length; i++) {
            mediaDescriptors[i].setMediaDirection(direction);
        }
    }
}
