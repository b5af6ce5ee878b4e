/*
 * Takes the place of a framed media inside a media proposal. It holds only the descriptors and an
 * accepted-type list, which is stored through CopyUtil.copy and returned through it again. Every
 * message operation is refused. The read and receive methods throw IllegalArgumentException, while
 * sendBytes, sendFile and setAcceptedContentTypes throw IllegalStateException. cancel and
 * setListener do nothing, so a listener set on a proposal is never kept.
 */
package com.ericsson.jme.ims.core.media;

import com.ericsson.jme.ims.util.CopyUtil;

import java.io.IOException;

import javay.microedition.ims.core.media.FramedMedia;
import javay.microedition.ims.core.media.FramedMediaListener;

public class FramedMediaProposalImpl extends MediaProposalImpl implements FramedMedia {
    private String[] acceptedContentTypes;

    public FramedMediaProposalImpl(MediaDescriptorImpl[] descriptors, String[] acceptedContentTypes) {
        super(descriptors);
        this.acceptedContentTypes = CopyUtil.copy(acceptedContentTypes);
    }

    public void cancel(String messageId) {
    }

    public String[] getAcceptedContentTypes() {
        return CopyUtil.copy(this.acceptedContentTypes);
    }

    public String getContentType(String messageId) {
        throw new IllegalArgumentException("Operation not allowed on media proposals");
    }

    public String getHeader(String messageId, String key) {
        throw new IllegalArgumentException("Operation not allowed on media proposals");
    }

    public byte[] receiveBytes(String messageId) throws IOException {
        throw new IllegalArgumentException("Operation not allowed on media proposals");
    }

    public void receiveFile(String messageId, String locator) throws IOException {
        throw new IllegalArgumentException("Operation not allowed on media proposals");
    }

    public String sendBytes(byte[] content, String contentType, String[][] headers) throws IOException {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public String sendFile(String locator, String contentType, String[][] headers) throws IOException {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void setAcceptedContentTypes(String[] acceptedContentTypes) {
        throw new IllegalStateException("Operation not allowed on media proposals");
    }

    public void setListener(FramedMediaListener listener) {
    }
}
