package com.ericsson.jme.ims.util.media;

/**
 * The part of an incoming MSRP message that one transaction carried: its id, where its bytes start
 * in the message, how many there are, and whether it was the last.
 */
public class TransactionChunk {

  private final String transactionId;
  private final int byteRangeStart;
  private final int dataLength;
  private final boolean last;

  public TransactionChunk(String transactionId, int byteRangeStart, int dataLength, boolean last) {
    this.transactionId = transactionId;
    this.byteRangeStart = byteRangeStart;
    this.dataLength = dataLength;
    this.last = last;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public int getByteRangeStart() {
    return byteRangeStart;
  }

  public int getDataLength() {
    return dataLength;
  }

  public boolean isLast() {
    return last;
  }
}
