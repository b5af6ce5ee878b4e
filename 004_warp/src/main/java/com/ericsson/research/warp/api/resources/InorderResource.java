package com.ericsson.research.warp.api.resources;

/**
 * A resource with configurable sender and receiver windows, sender buffer and
 * resending behaviour.
 *
 */
public interface InorderResource extends Resource {
	
    /**
     * Retrieves the current sender buffer size
     * 
     * @return	the sender buffer size
     */
    int getSenderBufferSize();

    /**
     * Sets the current sender buffer size
     * 
     * @param size	the expected	sender buffer size
     */
    void setSenderBufferSize(int size);

    /**
     * Retrieves the current sender window size
     * 
     * @return	the sender window size
     */
    int getSenderWindowSize();

    /**
     * Sets the current sender window size
     * 
     * @param size	the expected sender window size
     */
    void setSenderWindowSize(int size);

    /**
     * Retrieves the current resending delay
     * 
     * @return	the current resending delay
     */
    long getResendingDelay();

    /**
     * Sets the current resending delay
     * 
     * @param timeout	the expected resend delay
     */
    void setResendingDelay(long timeout);

    /**
     * Retrieves the current number of resending retries
     * 
     * @return	the current number of resndings
     */
    int getResendingRetries();

    /**
     * Sets the current number of resending retries
     * 
     * @param retries	the expected resend retries
     */
    void setResendingRetries(int retries);

    /**
     * Retrieves the current receiver window size
     * 
     * @return	the receiver window size
     */
    int getReceiverWindowSize();

    /**
     * Sets the current receiver window size
     * 
     * @param size	the expected receiver window size
     */
    void setReceiverWindowSize(int size);
    
    /**
     * Sets wether to block the current thread if the buffer is filled.. or not
     * @param blocking
     */
	 void setBlockingOnFullSenderBuffer(boolean blocking);
	 
	 boolean isBlockingOnFullSenderBuffer();
	 
	 
}
