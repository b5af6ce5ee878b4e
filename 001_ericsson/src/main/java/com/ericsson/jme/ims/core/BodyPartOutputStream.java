/*
 * Collects the bytes written for one message body part in memory, and on close hands all collected
 * bytes to that part as its content.
 */
package com.ericsson.jme.ims.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BodyPartOutputStream extends ByteArrayOutputStream
{
    private final MessageBodyPartImpl bodyPart;

    BodyPartOutputStream( MessageBodyPartImpl bodyPart)
    {
        this.bodyPart = bodyPart;
    }

    public final synchronized void close() throws IOException
    {
       super.close();
       MessageBodyPartImpl.assignContent( this.bodyPart, toByteArray());
    }
}
