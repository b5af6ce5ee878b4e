package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.core.media.FramedMediaImpl;
import com.ericsson.jme.ims.platform.TCPConnection;
import com.ericsson.jme.ims.platform.TCPConnectionListener;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Thread to receive data in form of MSRP envelopes.
 *
 */
public class MsrpReceiverTask extends Thread implements TCPConnectionListener {
    private volatile boolean running;
    private InputStream is;
    private byte[] buffer;
    private MsrpMessageHandler messageHandler;
    private Object connectionLock = new Object();

    /**
     * Constructor for this Task
     *
     * @param media Framed media, that initiated this task
     */
    public MsrpReceiverTask(FramedMediaImpl media) {
        running = true;
        buffer = new byte[2048];
        messageHandler = new MsrpMessageHandler(media);
    }

    /**
     * Cancel a message
     *
     * @param messageId ID of the message to cancel
     */
    public void cancelMessage(String messageId) {
        messageHandler.cancelMessage(messageId);
    }

    /**
     * Main run method for the receiving thread.
     *
     * Waits for the TCP connection to be established and reads bytes from it.
     * The data read is passed to the MsrpMessageHandler class for parsing.
     *
     */
    public void run() {
        int numRead;
        int totalBytesRead = 0;
        try {
            synchronized (connectionLock) {
                Log.debug("MsrpReceiverTask.run() Waiting for connection to be established");
                // Waits only while no stream is set and the task is running, so a connection
                // established before this thread gets here is not missed.
                while (is == null && running) {
                    connectionLock.wait();
                }
                Log.debug("MsrpReceiverTask.run() Connection established");
            }

            while (running) {
                try {
                    InputStream tempInput;
                    Log.debug("MsrpReceiverTask.run() Start copy instream");
                    // The stream reference is read under the object lock because closeInput()
                    // clears it under the same lock; the blocking read itself happens outside the
                    // lock so killThread() can still close the stream.
                    synchronized (this) {
                        tempInput = is;
                    }
                    Log.debug("MsrpReceiverTask.run() Done copy instream");
                    // If the stream has already been set to null, nothing is read and the loop
                    // repeats until running turns false.
                    if (tempInput != null) {
                        if ((numRead = tempInput.read(buffer)) != -1) {
                            totalBytesRead += numRead;
                            // Only the first numRead bytes are valid; the shared 2048-byte buffer
                            // is reused on the next read, so parseData must consume or copy them
                            // before returning.
                            messageHandler.parseData(buffer, 0, numRead);
                        } else {
                            Log.debug("MsrpReceiverTask.run() EOF reached, aborting read");
                            running = false;
                        }
                    }
                } catch (InterruptedIOException e) {
                    running = false;
                } catch (IOException e) {
                    Log.warn("MsrpReceiverTask.run() IOException when reading, aborting read", e);
                    running = false;
                }
            }
            // This runs on normal exit; if an unexpected exception is caught below, closeInput()
            // is skipped and the stream stays open.
            closeInput();
        } catch (Exception e) {
            Log.error("MsrpReceiverTask.run() Unexpected exception in reading thread, aborting", e);
        }
        Log.debug("MsrpReceiverTask.run() Done reading, total bytes read: " + totalBytesRead);
    }

    /**
     * Stop the receiving thread.
     *
     * Closes the input stream.
     *
     */
    public synchronized void killThread() {
        Log.debug("MsrpReceiverTask.killThread() Stopping thread");
        running = false;
        synchronized (connectionLock) {
            connectionLock.notifyAll();
        }
        // Closing the stream is what unblocks a read in progress; setting running to false alone
        // would only take effect after the next read returns.
        closeInput();
        Log.error("MsrpReceiverTask.killThread() done");
    }

    /**
     * Closes the input stream.
     *
     */
    private synchronized void closeInput() {
        if (is != null) {
            Log.debug("MsrpReceiverTask.closeInput() Closing input stream.");
            try {
                is.close();
            } catch (IOException e) {
                Log.error("Error while closing connection, ignoring", e);
            }
            is = null;
        }
    }

    public void connectionEstablished(TCPConnection connection) {
        synchronized (connectionLock) {
            try {
                is = connection.getInputStream();
                // If getInputStream() throws, running is cleared so run() stops waiting.
            } catch (IllegalStateException e){
                e.printStackTrace();
                running = false;
            } catch (IOException e){
                e.printStackTrace();
                running = false;
            }
            connectionLock.notifyAll();
        }
    }
}
