/*
 * Presents a proposed reliable media as a read-only BasicReliableMedia: the descriptors go to the
 * MediaProposalImpl base and the content type is kept as passed in. Stream access, setContentType
 * and setSetupMode all throw IllegalStateException, while setListener does nothing.
 */
package com.ericsson.jme.ims.core.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javay.microedition.ims.core.media.BasicReliableMedia;
import javay.microedition.ims.core.media.BasicReliableMediaListener;

public class BasicReliableMediaProposalImpl extends MediaProposalImpl implements BasicReliableMedia
{
    /**
     * Captured once when the proposal is built, from the media's getContentType, so it may be
     * null.
     */
    private String contentType;
    
    public BasicReliableMediaProposalImpl(MediaDescriptorImpl[] mediaDescriptors, String contentType)
    {
        super(mediaDescriptors);
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public InputStream getInputStream() throws IOException
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void setContentType(String contentType)
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void setListener(BasicReliableMediaListener listener)
    {
    	// This is a noop method, and void functions are "allowed" even on mediaproposals
    }

    public void setSetupMode(int setupMode)
    {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }
}
