/*
 * Collects the chunks of one incoming MSRP message under its message id. For each chunk it records
 * the transaction id, byte range start, data length and whether the chunk carried the final
 * continuation flag, and it appends the chunk data to an in-memory stream. addTransaction has to
 * be called for each chunk before checkIfComplete can report completion. getReceivedData returns
 * the bytes in the order they were added, whatever their byte ranges. The cancel flag is only
 * stored here and is read back by the owner.
 */
package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class MsrpIncomingMessage
{
  private String messageId;
  private String contentType;
  private String fileName;
  private Hashtable extraHeaders;
  private Vector transactions = new Vector();
  private int contentSize;
  private boolean cancelTransfer;
  private ByteArrayOutputStream receivedStream;

  public MsrpIncomingMessage(String messageId, String contentType, String fileName, Hashtable extraHeaders)
  {
    this.messageId = messageId;
    this.contentType = contentType;
    this.fileName = fileName;
    this.extraHeaders = CopyUtil.copy(extraHeaders);
    cancelTransfer = false;
    receivedStream = new ByteArrayOutputStream();
  }

  public boolean checkIfComplete()
  {
    for (int i = 0; i < transactions.size(); i++) {
      TransactionChunk transact = (TransactionChunk)transactions.elementAt(i);
      // contentSize is overwritten for each chunk scanned until a last chunk is found, so it ends
      // as that chunk's end position, or as the end position of the final chunk in the list when
      // none is last. Example: start 101 and length 50 give 150.
      contentSize = (transact.getByteRangeStart() + transact.getDataLength() - 1);
      if (transact.isLast()) {
        // complete when the received chunk lengths add up to the final byte position
        int total = 0;
        for (int j = 0; j < transactions.size(); j++) {
          total += ((TransactionChunk)transactions.elementAt(j)).getDataLength();
        }
        // Example: chunks of 100 and 50 bytes, with the last one starting at 101, give 150 == 150
        // and the message is complete; if the 100-byte chunk never arrived, the total of 50 falls
        // short and the result is false.
        if (contentSize == total) {
          return true;
        }
        return false;
      }
    }
    return false;
  }

  public void addTransaction(MsrpIncomingTransaction transaction) {
    boolean lastTransaction = false;
    // Only a flag byte of 36 marks the chunk as last; 43 and any other value leave the message
    // open.
    if (transaction.getContinuationFlag() == 36)
        lastTransaction = true;
    transactions.addElement(new TransactionChunk(transaction.getTransactionId(), transaction.getByteRangeStart(), transaction.getDataLength(), lastTransaction));
    try {
      receivedStream.write(transaction.getData());
    } catch (IOException ex) {
      String s = "IOException when writing to ByteArrayOutputStream";
      Log.error("MsrpIncomingMessage.addTransaction() " + s, ex);
      // A write failure is logged and then rethrown as an unchecked exception, so the caller's
      // parsing stops.
      throw new RuntimeException(s);
    }
  }

  public String getMessageId() {
    return messageId;
  }

  public String getContentType() {
    return contentType;
  }

  public String getFileName() {
    return fileName;
  }

  public Hashtable getExtraHeaders() {
    return CopyUtil.copy(extraHeaders);
  }

  public int getContentSize() {
    return contentSize;
  }

  public boolean getCancelTransfer() {
    return cancelTransfer;
  }

  public void setCancelTransfer() {
    cancelTransfer = true;
  }

  public byte[] getReceivedData() {
    return receivedStream.toByteArray();
  }
}
