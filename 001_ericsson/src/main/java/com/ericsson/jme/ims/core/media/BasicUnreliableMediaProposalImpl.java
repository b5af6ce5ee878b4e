/*
 * Presents a proposed unreliable media as a read-only BasicUnreliableMedia: the descriptors are
 * held in the MediaProposalImpl base, and the content type is fixed at construction. receive, send
 * and setContentType all throw IllegalStateException, while setListener does nothing.
 */
package com.ericsson.jme.ims.core.media;

import java.io.IOException;

import javay.microedition.ims.ImsException;
import javay.microedition.ims.core.media.BasicUnreliableMedia;
import javay.microedition.ims.core.media.BasicUnreliableMediaListener;

public class BasicUnreliableMediaProposalImpl extends MediaProposalImpl implements BasicUnreliableMedia
{
    /**
     * Set once from the media's getContentType when the proposal is built, so it may be null.
     */
    private String contentType;
    
    public BasicUnreliableMediaProposalImpl(MediaDescriptorImpl[] mediaDescriptors, String contentType)
    {
        super(mediaDescriptors);
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] receive() throws IOException, ImsException
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void send(byte[] content) throws IOException
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void setContentType(String contentType)
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void setListener(BasicUnreliableMediaListener listener)
    {
    	// This is a noop method, and void functions are "allowed" even on mediaproposals
    }
}
