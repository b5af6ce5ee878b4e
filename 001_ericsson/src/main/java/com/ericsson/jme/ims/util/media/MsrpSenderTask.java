package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.core.media.FramedMediaImpl;
import com.ericsson.jme.ims.platform.TCPConnection;
import com.ericsson.jme.ims.platform.TCPConnectionListener;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class implements a background task for writing data to the
 * network. Messages are posted with the sendMessage() and cancelMessage()
 * methods.
 *
 * The sending thread mostly waits, and sends a message when such is posted
 * on one of the queues, either the send or the response queue. The sending
 * thread prioritizes sending responses to messages.
 *
 * Note that starting the thread and establishing the TCP connection are two
 * separate actions. The thread will wait until the connection is established.
 */
public class MsrpSenderTask extends Thread implements TCPConnectionListener {
    private volatile boolean running;
    private Vector requestQueue;
    private Vector requestOwners;
    private Vector responseQueue;
    private OutputStream outputStream;
    private Object queueLock;
    private FramedMediaImpl media = null;
    private MsrpSendRequest currentRequest;
    private Object setupLock;

    /**
     * Constructor for the class
     */
    public MsrpSenderTask(FramedMediaImpl media) {
        running = true;
        queueLock = new Object();
        setupLock = new Object();
        Log.debug("MsrpSenderTask, constructing");
        requestQueue = new Vector();
        requestOwners = new Vector();
        responseQueue = new Vector();
        this.media = media;
    }

    /**
     * Main thread loop. The thread blocks on the queue waiting for the next
     * messages to send. Exceptions while sending are logged and ignored; the
     * loop runs until killThread() is called.
     *
     */
    public void run() {
        // Wait until connectionEstablished() has set up the output stream
        synchronized(setupLock) {
            try {
                // Waits only while no stream is set and the task is running, so a connection
                // established before this thread gets here is not missed.
                while (outputStream == null && running) {
                    setupLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        MsrpOutgoingTransaction sendTrans = null;
        do {
            try {
                Log.debug("MsrpSenderTask.run() loop begin");
                sendTrans = null;
                synchronized (queueLock) {
                    // This is an if and not a while, so after a spurious wakeup both queues can
                    // still be empty, and then nothing is written on this pass.
                    if (running && responseQueue.isEmpty() && requestQueue.isEmpty()) {
                        Log.debug("MsrpSenderTask.run() queues empty, waiting for data to send");
                        queueLock.wait();
                    }
                    // Responses are always taken before requests, so acknowledgements are never
                    // delayed behind large SEND chunks.
                    if (!responseQueue.isEmpty()) {
                        Log.debug("MsrpSenderTask.run() gor response to send");
                        sendTrans = (MsrpOutgoingTransaction) responseQueue.firstElement();
                        responseQueue.removeElementAt(0);
                    } else if (!requestQueue.isEmpty()) {
                        Log.debug("MsrpSenderTask.run() gor request to send");
                        sendTrans = (MsrpOutgoingTransaction) requestQueue.
                                    firstElement();
                        requestQueue.removeElementAt(0);
                        MsrpSendRequest owner = (MsrpSendRequest) requestOwners.firstElement();
                        requestOwners.removeElementAt(0);
                        String trans = sendTrans.getTransactionId();
                        // Only the final chunk starts the response timer, on the request that
                        // queued this chunk.
                        if (sendTrans.isLast()) {
                            owner.startTimer(trans);
                        }
                    }

                    queueLock.notifyAll();
                }
                // The write happens outside queueLock so producers can keep queueing while the
                // network blocks.
                if (sendTrans != null) {
                    outputStream.write(sendTrans.getData());
                    outputStream.flush();
                }

            } catch (Exception e) {
                // Every failure, including a closed stream after killThread(), is only logged, and
                // the loop continues while running is true.
                Log.debug("MsrpSenderTask.run() Exception when sending, ignoring", e);
            }
        } while (running);
    }

    /**
     * Send an outgoing message (well, transaction...) via the task thread. This
     * method places the transaction on either the response or send queues,
     * depending on the transaction type, and signals the sender thread to handle
     * it.
     *
     * @param message Outgoing message
     */
    public void sendMessage(MsrpOutgoingMessage message) {
        Log.debug("MsrpSenderTask.sendMessage()");
        int nrOfTransactions = message.getNrOfTransactions();
        synchronized (queueLock) {
            // All chunks of a message are built and queued at once, one after another, so a large
            // file is held entirely in memory in the queue.
            for (int i = 0; i < nrOfTransactions; i++) {
                if (message instanceof MsrpSendRequest) {
                    currentRequest = (MsrpSendRequest) message;
                    requestQueue.addElement(message.getNextTransaction());
                    requestOwners.addElement(message);
                    Log.debug("Message added, size is now: "
                              + requestQueue.size());
                } else {
                    responseQueue.addElement(message.getNextTransaction());
                }
                queueLock.notifyAll();
            }
        }
        Log.debug("MsrpSenderTask.sendMessage(), returning");
    }

    /**
     * Cancel a running message send operation. The method takes an eventual
     * parameter indicating if a cancel message should be sent, but places a
     * further restrictions on when this cancel message should be sent on the
     * fact that only one cancel message may ever be sent for one message.
     *
     * @param messageId Message to cancel
     * @param sendTerminatingMessage Is CANCEL or abort needed
     */
    public void cancelMessage(String messageId, boolean sendTerminatingMessage) {
        synchronized (queueLock) {

            Log.debug("MsrpSenderTask.cancelMessage()");
            MsrpOutgoingTransaction transaction;
            // When no terminating message is wanted, every queued chunk of the message is removed.
            // Otherwise the first queued chunk that can still be cut with '+' is kept to carry the
            // abort, and the ones after it are removed.
            boolean discontinuationByteSet = (sendTerminatingMessage == false ?
                                              true : false);
            int index = 0;
            while (index < requestQueue.size()) {
                Log.debug("cancelMessage, iterating over: " + index);
                transaction = (MsrpOutgoingTransaction) requestQueue.
                              elementAt(index);
                if (transaction.getMessageId().equals(messageId)) {
                    // The returned byte is the chunk's continuation flag after the cancel; other
                    // values leave the chunk in place.
                    byte cancelMessage = transaction.cancelMessage();
                    if (cancelMessage == '+' || cancelMessage == '$') {
                        if (discontinuationByteSet == true) {
                            Log.debug("sendelement removed, size is now: " +
                                      requestQueue.size());
                            requestQueue.removeElementAt(index);
                            requestOwners.removeElementAt(index);
                        } else {
                            if (cancelMessage == '+') {
                                discontinuationByteSet = true;
                            }
                            index++;
                        }
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * Stop the sending thread.
     *
     * Closes the output stream.
     *
     */
    public void killThread() {
        Log.error("MsrpSenderTask.killThread() Stopping thread");
        // The sender thread is woken from wait() so it can see that running is cleared.
        running = false;
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
        synchronized (setupLock) {
            setupLock.notifyAll();
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.error("Error while closing connection");
            }
        }
        Log.error("MsrpSenderTask.killThread() done");
    }

    public void connectionEstablished(TCPConnection connection) {
        // The active side sends an empty SEND to open the session, but only if nothing is already
        // queued to do it.
        if (connection.getSetupMode().equals(TCPConnection.SetupMode.SETUP_ACTIVE)) {
            synchronized (queueLock) {
                if (this.requestQueue.isEmpty()) {
                    MsrpSendRequest emptySend;
                    // This request has no media, so a response timeout on it would fail when
                    // dereferenced.
                    emptySend = new MsrpSendRequest(new byte[0], null, null);
                    emptySend.setRemoteUrl(media.getRemoteUrl());
                    emptySend.setMyUrl(media.getLocalUrl());
                    sendMessage(emptySend);
                }
            }
        }
        // The output stream is published only after that first SEND is queued, so it is the first
        // data written.
        synchronized (setupLock) {
            try {
                outputStream = connection.getOutputStream();
            } catch (IllegalStateException e) {
                Log.error("MsrpSenderTask.connectionEstablished()", e);
                running = false;
            } catch (IOException e) {
                Log.error("MsrpSenderTask.connectionEstablished()", e);
                running = false;
            }
            setupLock.notifyAll();
        }
    }
}
