/*
 * Holds the bytes of one outgoing MSRP transaction together with its message and transaction ids,
 * plus a last flag that only the protected constructor sets. cancelMessage edits the stored bytes
 * in place, so a later getData returns the changed bytes.
 */
package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;

public class MsrpOutgoingTransaction
{
  private byte[] data;
  private String transactionId;
  private boolean last;
  private String messageId;

  public MsrpOutgoingTransaction(byte[] data, String messageId, String transactionId)
  {
    this.last = false;
    this.data = CopyUtil.copy(data);
    this.messageId = messageId;
    this.transactionId = transactionId;
  }

  protected MsrpOutgoingTransaction(byte[] data, String messageId, String transactionId, boolean last)
  {
    this.data = CopyUtil.copy(data);
    this.messageId = messageId;
    this.transactionId = transactionId;
    this.last = last;
  }

  public byte[] getData() {
    return CopyUtil.copy(data);
  }

  public String getMessageId() {
    return messageId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public byte cancelMessage() {
    // The continuation flag is expected third from the end of the data, followed by two bytes;
    // data shorter than three bytes can't be handled.
    int continuationBytePos = data.length - 3;

    // Only 43 is rewritten to 35, and returning 43 tells the caller the change was made; any other
    // flag is returned with the data left untouched.
    if (data[continuationBytePos] == 43) {
      data[continuationBytePos] = 35;
      Log.debug("***** Message part canceled (+ => #)");
      return 43;
    }

    return data[continuationBytePos];
  }

  protected final boolean isLast()
  {
    return last;
  }
}
