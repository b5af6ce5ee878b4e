/*
 * Splits an incoming MSRP byte stream, fed chunk by chunk through parseData, into transactions and
 * dispatches each one. A transaction is buffered in currentTransaction until findBoundary sees its
 * end line. State 1 means a new transaction is expected; state 2 means the current one continues
 * in the next chunk. Finished transactions are parsed by extract: REPORTs and responses go to the
 * media object, and accepted SEND chunks are grouped into MsrpIncomingMessage objects kept in
 * messages until complete, then delivered and removed.
 */
package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.core.media.FramedMediaImpl;
import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;

import java.util.Enumeration;
import java.util.Vector;

public class MsrpMessageHandler
{
  private MsrpIncomingTransaction currentTransaction;
  private FramedMediaImpl media;
  private int state;
  private byte[] transactionId;
  private byte[] rawData;
  private int dataLength;
  private int dataOffset;
  private Vector messages;

  public MsrpMessageHandler(FramedMediaImpl media)
  {
    // Starts out expecting a new transaction.
    state = 1;

    this.media = media;
    messages = new Vector();
  }

  /**
   * Only marks matching messages; handleTransaction drops and aborts them when their next chunk
   * arrives.
   */
  public void cancelMessage(String messageId) {
    MsrpIncomingMessage message = null;
    Enumeration enumeration = messages.elements();
    while (enumeration.hasMoreElements()) {
      message = (MsrpIncomingMessage)enumeration.nextElement();
      if (messageId.equals(message.getMessageId()))
        message.setCancelTransfer();
    }
  }

  public void parseData(byte[] data, int offset, int length)
  {
    boolean acceptContent = false;
    Log.debug("parseData, offset:" + offset + " length:" + length);
    // rawData, dataLength and dataOffset are read by byteAt and the scanners below, so they must
    // be set before those are called.
    rawData = CopyUtil.copy(data);
    dataLength = length;
    dataOffset = offset;

    // A transaction left from an earlier call (state 2, or too short to hold an id) is reused
    // rather than replaced.
    if ((state == 1) && (currentTransaction == null)) {
      currentTransaction = new MsrpIncomingTransaction();
    }

    extractTransactionId();

    // Without an id the end line can't be recognised, so the whole chunk is buffered; length acts
    // as the exclusive end index.
    if (transactionId == null) {
      Log.debug("No transactionId found. Adding data to transaction object");
      currentTransaction.addData(data, offset, length);
      return;
    }

    Log.debug("Found transaction id: " + new String(transactionId));

    int endLineIndex = findBoundary();

    Log.debug("endlineindex:" + endLineIndex);
    if (endLineIndex >= 0) {
      // Example: an end-line flag at index f makes findBoundary return f + 2, so bytes offset..f+1
      // go into the transaction and the remainder is parsed from f + 3.
      currentTransaction.addData(data, offset, endLineIndex);
      currentTransaction.extract();

      Log.debug("Received:" + currentTransaction.getMethod());

      if (currentTransaction.getMethod().equals("REPORT")) {
        media.reportReceived(currentTransaction.getMessageId());
      } else if (currentTransaction.getMethod().equals("SEND")) {
        String[] desc = media.getAcceptedContentTypes();
        // A leading "*" accepts any type, and a SEND without Content-Type is also accepted;
        // otherwise a trimmed exact match is required.
        if (desc.length > 0 && desc[0].equals("*"))
        {
          acceptContent = true;
        } else {
          if (currentTransaction.getContentType() == null) {
            acceptContent = true;
          }
          else {
            for (int i = 0; i < desc.length; i++) {
              if (desc[i] != null)
              {
                Log.debug(desc[i] + " compared to " + currentTransaction.getContentType());

                if (desc[i].trim().equals(currentTransaction.getContentType().trim())) {
                  Log.debug("Accepted: " + desc[i]);
                  acceptContent = true;
                  break;
                }
              }
            }
          }
        }
        MsrpIncomingMessage mess = null;
        if (acceptContent) {
          mess = handleTransaction(currentTransaction);
        }
        // A response goes out only when the failure report value is 1: 413 when handleTransaction
        // aborted a cancelled message, 200 when the content was accepted, 415 otherwise.
        if ((offset = currentTransaction.getFailureReport()) == 1)
        {
          MsrpResponse respons;
          if (currentTransaction.getAbortTransfer()) {
            respons = new MsrpResponse(currentTransaction, StatusCode.MSRP_SC_413_UNDESIRED);
          } else if (acceptContent) {
            respons = new MsrpResponse(currentTransaction, StatusCode.MSRP_SC_200_OK);
          } else {
            respons = new MsrpResponse(currentTransaction, StatusCode.MSRP_SC_415_UNSUPPORTED_MIMETYPE);
          }
          media.sendResponse(respons);
        }
        // Progress is reported after each chunk of an accepted message; a success report (value 1)
        // is sent only once the message is complete.
        if ((acceptContent == true) && (mess != null) && (currentTransaction.getContentType() != null)) {
          MsrpIncomingTransaction transaction = currentTransaction;
          MsrpIncomingMessage message = mess;
          MsrpMessageHandler handler = this;
          boolean checkIfComplete = message.checkIfComplete();
          handler.media.notifyTransferProgress(message.getMessageId(), message.getContentSize(), parseTotalLength(transaction.getByteRange()), message.getContentType());
          int successReport = transaction.getSuccessReport();
          if ((checkIfComplete) && (successReport == 1)) {
            MsrpReport report = new MsrpReport(transaction, StatusCode.MSRP_SC_200_OK);
            handler.media.sendReport(report);
          }
          if (checkIfComplete) {
            Log.debug("MSRP Message received, calling listener.");
            handler.media.notifyContentReceived(message.getMessageId(), message.getContentType(), message.getExtraHeaders(), message.getFileName(), message.getReceivedData());
            handler.messages.removeElement(message);
          }
        }
      } else {
        // For a response the method holds the status and phrase: "200 OK" gives 200.
        int wsEndIndex = currentTransaction.getMethod().indexOf(" ");
        int statusCode = Integer.parseInt(currentTransaction.getMethod().substring(0, wsEndIndex));
        media.responseReceived(currentTransaction.getTransactionId(), statusCode);
      }

      state = 1;
      currentTransaction = null;
      // Bytes after the end line are handled recursively as the next transaction.
      if (endLineIndex < length - 1)
        parseData(data, endLineIndex + 1, length);
    }
    else {
      // No end line yet: the whole chunk is buffered and state 2 keeps the id for the next call.
      currentTransaction.addData(data, offset, length);
      state = 2;
    }
  }

  private void extractTransactionId()
  {
    // Only a new transaction rereads the id; in state 2 the id taken from an earlier chunk is
    // kept.
    if (state == 1) {
      transactionId = null;
    }

    if (transactionId == null) {
      // Starts at the first buffered byte (a negative index), so a start line split across chunks
      // is still read.
      int startIndex = -currentTransaction.getBodyLength();

      if (currentTransaction.getBodyLength() + (dataLength - dataOffset) < 10) {
        return;
      }
      if ((byteAt(startIndex) != 77) || (byteAt(startIndex + 1) != 83) || (byteAt(startIndex + 2) != 82) || (byteAt(startIndex + 3) != 80) || (byteAt(startIndex + 4) != 32))
      {
        Log.debug("Message did not start with 'MSRP ', not possible to extract transaction Id");

        return;
      }

      // Looks for the space after the id between bytes 9 and 37, which limits the id to 4 to 32
      // bytes. Example: "MSRP abcd1234 SEND" has that space at 13, giving an 8-byte id taken from
      // byte 5.
      int it = 9;
      while ((it <= 37) && (startIndex + it + dataOffset < dataLength) && (byteAt(startIndex + it) != 32)) {
        it++;
      }

      if ((it > 37) || (startIndex + it + dataOffset >= dataLength)) {
        Log.debug("No ' ' found in suitable range, not possible to extract transaction Id");

        return;
      }
      transactionId = new byte[it - 5];
      for (int i = 0; i < it - 5; i++)
        transactionId[i] = byteAt(startIndex + i + 5);
    }
  }

  private int findBoundary()
  {
    int currentBodyLength = currentTransaction.getBodyLength();

    if (currentBodyLength + (dataLength - dataOffset) < 11) {
      return -1;
    }

    // Looks back at most 38 bytes into the buffered body, so an end line split across chunks can
    // still match.
    int startIndex = currentBodyLength > 38 ? -38 : -currentBodyLength;

    do
    {
      if ((byteAt(startIndex) == 45) && (byteAt(startIndex + 1) == 45) && (byteAt(startIndex + 2) == 45) && (byteAt(startIndex + 3) == 45))
      {
        while (byteAt(startIndex) == 45) {
          if (startIndex + dataOffset + 1 >= dataLength)
          {
            return -1;
          }

          startIndex++;
        }

        // Too few bytes remain for the id and the flag, so no boundary is reported.
        if (startIndex + dataOffset > dataLength - transactionId.length - 3) {
          break;
        }

        int i = 0;
        for (; (i < transactionId.length) && (byteAt(startIndex) == transactionId[i]); i++, startIndex++);
        if ((i == transactionId.length) && ((byteAt(startIndex) == 43) || (byteAt(startIndex) == 35) || (byteAt(startIndex) == 36))) {
          return startIndex + dataOffset + 2;
        }
      }
      else
      {
        startIndex += 4;
      }
    }
    while (startIndex < dataLength - dataOffset - 3);

    return -1;
  }

  // negative indexes address the already buffered body, others the current chunk
  private byte byteAt(int index)
  {
    int currentBodyLength = currentTransaction.getBodyLength();

    // Example: with 20 buffered bytes, index -3 reads body byte 17 and index 4 reads
    // rawData[dataOffset + 4].
    if (index < 0) {
      return currentTransaction.getByteAt(currentBodyLength + index);
    }
    return rawData[(dataOffset + index)];
  }

  /**
   * Routes a SEND chunk to the message with the same id and returns that message, or null when the
   * chunk ends or aborts it or is not stored.
   */
  private MsrpIncomingMessage handleTransaction(MsrpIncomingTransaction transaction)
  {
    boolean transactionHandled = false;
    MsrpIncomingMessage message = null;

    Enumeration enumeration = messages.elements();
    while (enumeration.hasMoreElements()) {
      message = (MsrpIncomingMessage)enumeration.nextElement();

      String messageId = message.getMessageId();

      if (0 == messageId.compareTo(transaction.getMessageId())) {
        // A 35 flag on a known message drops it and reports the receive failure to the media
        // object.
        if (transaction.getContinuationFlag() == 35) {
          messages.removeElement(message);
          media.callContentReceiveFailed(messageId);
          message = null;
        } else if (message.getCancelTransfer()) {
          messages.removeElement(message);
          transaction.setAbortTransfer();
          message = null;
        } else {
          message.addTransaction(transaction);
        }transactionHandled = true;
        break;
      }

      // Cleared so that a non-matching last element is not returned.
      message = null;
    }

    // Only a chunk starting at byte 1 with a content type can open a new message; any other
    // unmatched chunk is not stored and null is returned.
    if ((!transactionHandled) && (transaction.getByteRangeStart() == 1) && (transaction.getContentType() != null)) {
      message = new MsrpIncomingMessage(transaction.getMessageId(), transaction.getContentType(), transaction.getFileName(), transaction.getExtraHeaders());
      message.addTransaction(transaction);
      messages.addElement(message);
    }

    return message;
  }

  /**
   * "1-100/250" gives 250; a missing or leading slash, or a non-numeric total, gives -1.
   */
  private static int parseTotalLength(String byteRange) {
    if (null == byteRange) {
      return -1;
    }
    int slashIndex = byteRange.indexOf("/");
    if (slashIndex < 1) {
      return -1;
    }
    String total = null;
    try {
      total = byteRange.substring(slashIndex + 1, byteRange.length()).trim();
      return Integer.parseInt(total);
    } catch (NumberFormatException ex) {
    }
    return -1;
  }
}
