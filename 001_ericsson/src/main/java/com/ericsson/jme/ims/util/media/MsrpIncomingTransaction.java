/*
 * Accumulates the raw bytes of one incoming MSRP transaction and parses them in place. addData
 * grows the body; extract then reads the start line, the headers of a SEND, a REPORT or a
 * response, and the end line. The parsing state (parsePos, currentLine, transactionId) is shared
 * by extract, the private header parsers and readLine. For that reason extract should run once,
 * after the whole transaction including its end line has been added. The boundaries dataStart and
 * dataEnd found by extract drive getData and getDataLength, and the parsed headers are exposed
 * through getters.
 */
package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;

import java.util.Hashtable;

public class MsrpIncomingTransaction
{
  private byte[] body;
  private int bodyLength;
  private int dataLength;
  private int dataStart;
  private int dataEnd;
  private String method;
  private String status;
  private String toPath;
  private String fromPath;
  private String transactionId = "";
  private String messageId;
  private String byteRange;
  private Hashtable extraHeaders;
  private String contentType;
  private String fileName;
  /**
   * The defaults differ: the success report starts at 2 and the failure report at 1. Header values
   * map "yes" to 1, "partial" to 3 (failure only) and anything else to 2.
   */
  private int successReport = 2;
  private int failureReport = 1;
  private byte continuationFlag;
  private boolean abortTransfer = false;

  private int parsePos;
  private String currentLine;

  public MsrpIncomingTransaction() {
    extraHeaders = new Hashtable();
  }

  public void addData(byte[] data, int startIndex, int endIndex)
  {
    // The body is reallocated on every call and grows by endIndex - startIndex bytes: the old body
    // is copied first, then data[startIndex..endIndex-1]. Example: 20 buffered bytes plus
    // addData(d, 5, 15) give a 30-byte body.
    byte[] tempBody = new byte[bodyLength + endIndex - startIndex];

    for (int i = 0; i < bodyLength; i++) {
      tempBody[i] = body[i];
    }

    for (int i = 0; i < endIndex - startIndex; i++) {
      tempBody[bodyLength + i] = data[(i + startIndex)];
    }

    body = tempBody;
    bodyLength = body.length;
  }

  public void extract() {
    // Scans byte by byte for the start line; only the first start line found is parsed, because
    // every path after it returns.
    while (bodyLength > parsePos + 3) {
      // start line begins with "MSRP"
      if ((body[parsePos] == 77) && (body[(parsePos + 1)] == 83) && (body[(parsePos + 2)] == 82) && (body[(parsePos + 3)] == 80))
      {
        currentLine = readLine(parsePos);
        int wsStartIndex = currentLine.indexOf(" ");
        int wsEndIndex = currentLine.indexOf(" ", wsStartIndex + 1);

        // The transaction id is the text between the first and second space and the method is the
        // rest of the line, so for a response the method holds the status code and phrase.
        transactionId = currentLine.substring(wsStartIndex + 1, wsEndIndex).trim();

        method = currentLine.substring(wsEndIndex + 1, currentLine.length()).trim();

        if (method.equals("SEND")) {
          MsrpIncomingTransaction transaction = this;
          while (true) {
            // Moves past the previous line and its two-byte line break before reading the next
            // header.
            transaction.parsePos += transaction.currentLine.length() + 2;
            transaction.currentLine = transaction.readLine(transaction.parsePos);
            Log.debug("extractSend() temp=" + transaction.currentLine);
            if (transaction.currentLine == null) {
              // readLine found no line break before the end-line region, so the data start is set
              // two bytes back from the current position.
              transaction.dataStart = transaction.parsePos - 2;
              break;
            }
            if (transaction.currentLine.trim().equals("")) {
              // A blank line ends the headers, and the body starts after its two-byte break.
              transaction.dataStart = transaction.parsePos + 2;
              break;
            }
            int wsIndex = transaction.currentLine.indexOf(" ");
            if (transaction.currentLine.startsWith("To-Path:")) {
              transaction.toPath = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();
            }
            else if (transaction.currentLine.startsWith("From-Path:")) {
              transaction.fromPath = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();
            }
            else if (transaction.currentLine.startsWith("Message-ID:")) {
              transaction.messageId = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();
            }
            else if (transaction.currentLine.startsWith("Success-Report:")) {
              String s = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();

              if (s.startsWith("yes")) {
                transaction.successReport = 1;
              }
              else transaction.successReport = 2;

            }
            else if (transaction.currentLine.startsWith("Failure-Report:")) {
              String s = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();

              if (s.startsWith("yes")) {
                transaction.failureReport = 1;
              } else if (s.startsWith("partial")) {
                transaction.failureReport = 3;
              }
              else transaction.failureReport = 2;

            }
            else if (transaction.currentLine.startsWith("Byte-Range:")) {
              transaction.byteRange = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();
            }
            else if (transaction.currentLine.startsWith("Content-Disposition:")) {
              int indexName = transaction.currentLine.indexOf("filename=");

              if (indexName > 0) {
                // The file name runs to the next semicolon, or to the end of the line when there
                // is none.
                int indexSemiComma = transaction.currentLine.indexOf(";", indexName);
                if (indexSemiComma > 0)
                  transaction.fileName = transaction.currentLine.substring(indexName + "filename=".length(), indexSemiComma);
                else {
                  transaction.fileName = transaction.currentLine.substring(indexName + "filename=".length());
                  Log.debug("Filename extracted: " + transaction.fileName);
                }
              }

            }
            else if (transaction.currentLine.startsWith("Content-Type:")) {
              transaction.contentType = transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim();

              // Content-Type is treated as the last header: 4 bytes cover this line's break and
              // the following blank line's break, so dataStart lands on the first body byte.
              transaction.parsePos += transaction.currentLine.length() + 4;

              transaction.dataStart = transaction.parsePos;
              break;
            }
            else if (-1 == wsIndex)
            {
              transaction.extraHeaders.put(transaction.currentLine, ""); } else {
              // The name is cut two characters before the space to drop the colon: "X-Foo: bar"
              // has its space at 6, giving name "X-Foo" and value "bar". A line without a space is
              // stored whole with an empty value.
              transaction.extraHeaders.put(transaction.currentLine.substring(0, wsIndex - 1), transaction.currentLine.substring(wsIndex + 1, transaction.currentLine.length()).trim());
            }

          }
        }
        else if (method.equals("REPORT")) {
          parseReportHeaders();
        }
        else {
          parseResponseHeaders();
        }
        // look for the end line: seven dashes, the transaction id and a continuation flag
        while (parsePos + 3 < body.length)
        {
          // Probing every fourth byte is enough, because any run of seven dashes contains four
          // dashes starting at a probed position.
          if ((body[parsePos] != 45) || (body[(parsePos + 1)] != 45) || (body[(parsePos + 2)] != 45) || (body[(parsePos + 3)] != 45)) {
            parsePos += 4;
          }
          else
          {
            // Moves to the first byte after the dash run, where the transaction id should start.
            do {
              parsePos += 1;
            }
            while ((parsePos < body.length) && (body[parsePos] == 45));

            int cfIndex = parsePos + transactionId.length();
            // If the flag position lies past the body end, scanning stops and extract returns with
            // dataEnd unset.
            if (cfIndex >= body.length) {
              break;
            }

            boolean hasSevenMinus = parsePos >= 7;
            for (int i = 1; (i <= 7) && hasSevenMinus; i++) {
              hasSevenMinus = (body[(parsePos - i)] == 45);
            }
            boolean hasTransactionId = transactionId.equals(new String(body, parsePos, transactionId.length()));

            boolean hasContinuationFlag = (body[cfIndex] == 43) || (body[cfIndex] == 35) || (body[cfIndex] == 36);
            if (hasSevenMinus & hasContinuationFlag & hasTransactionId) {
              continuationFlag = body[cfIndex];
              // Data ends before the seven dashes and the two-byte break in front of them.
              // Example: dashes at 110..116 put parsePos at 117 and dataEnd at 107; with dataStart
              // 100, dataLength is 8.
              dataEnd = (parsePos - 10);
              dataLength = (dataEnd - dataStart + 1);
              return;
            }
          }
        }

        return;
      }

      parsePos += 1;
    }
  }

  /**
   * Reads REPORT headers in the same way as SEND, but also stores Status. Content-Type ends the
   * headers and sets dataStart; unknown lines go into extraHeaders.
   */
  private void parseReportHeaders()
  {
    while (true) {
      parsePos += currentLine.length() + 2;
      currentLine = readLine(parsePos);

      if (currentLine == null) {
        break;
      }

      int wsIndex = currentLine.indexOf(" ");

      if (currentLine.startsWith("To-Path:")) {
        toPath = currentLine.substring(wsIndex + 1, currentLine.length()).trim();
      }
      else if (currentLine.startsWith("From-Path:")) {
        fromPath = currentLine.substring(wsIndex + 1, currentLine.length()).trim();
      }
      else if (currentLine.startsWith("Message-ID:")) {
        messageId = currentLine.substring(wsIndex + 1, currentLine.length()).trim();
      }
      else if (currentLine.startsWith("Byte-Range:")) {
        byteRange = currentLine.substring(wsIndex + 1, currentLine.length()).trim();
      }
      else if (currentLine.startsWith("Content-Type:")) {
        contentType = currentLine.substring(wsIndex + 1, currentLine.length()).trim();

        parsePos += currentLine.length() + 4;

        dataStart = parsePos;
        break;
      }
      else if (currentLine.startsWith("Status:")) {
        status = currentLine.substring(wsIndex + 1, currentLine.length()).trim();
      }
      else
      {
        extraHeaders.put(currentLine.substring(0, wsIndex - 1), currentLine.substring(wsIndex + 1, currentLine.length()).trim());
      }
    }
  }

  /**
   * Response headers keep only To-Path and From-Path; From-Path ends the loop and skips 4 bytes
   * past its line.
   */
  private void parseResponseHeaders()
  {
    while (true) {
      parsePos += currentLine.length() + 2;
      currentLine = readLine(parsePos);

      if (currentLine == null) {
        break;
      }

      int wsIndex = currentLine.indexOf(" ");

      if (currentLine.startsWith("To-Path:")) {
        toPath = currentLine.substring(wsIndex + 1, currentLine.length()).trim();
      }
      else if (currentLine.startsWith("From-Path:")) {
        fromPath = currentLine.substring(wsIndex + 1, currentLine.length()).trim();

        parsePos += currentLine.length() + 4;
        break;
      }
    }
  }

  private String readLine(int index)
  {
    // The scan stops short of the body's last bytes (transaction id length plus 9), which hold the
    // end line, so a header read never runs into it. Returns null when no CR LF pair (13, 10)
    // appears before that limit.
    for (int i = index; i < body.length - 1 - transactionId.length() - 8; i++) {
      if ((body[i] == 13) && (body[(i + 1)] == 10)) {
        return new String(body, index, i - index);
      }
    }

    return null;
  }

  public byte[] getData()
  {
    int length = dataEnd - dataStart + 1;
    // Inconsistent boundaries (extract not run, or end before start) yield an empty array instead
    // of an out-of-range read.
    if ((length < 0) || (dataStart < 0) || (dataStart + length > bodyLength)) {
      length = 0;
    }
    byte[] data = new byte[length];
    for (int i = 0; i < data.length; i++) {
      data[i] = body[(dataStart + i)];
    }
    return data;
  }

  public byte getByteAt(int index)
  {
    return body[index];
  }

  public int getBodyLength()
  {
    return bodyLength;
  }

  public int getDataLength()
  {
    return dataLength;
  }

  public String getByteRange()
  {
    return byteRange;
  }

  public void setAbortTransfer()
  {
    abortTransfer = true;
  }

  public boolean getAbortTransfer()
  {
    return abortTransfer;
  }

  public int getByteRangeStart()
  {
    // Requires byteRange to be parsed and to contain a dash: "1-100/250" gives 1.
    int index = byteRange.indexOf("-");
    String s = byteRange.substring(0, index).trim();
    return Integer.valueOf(s).intValue();
  }

  public Hashtable getExtraHeaders()
  {
    return CopyUtil.copy(extraHeaders);
  }

  public String getContentType()
  {
    return contentType;
  }

  public String getFileName()
  {
    return fileName;
  }

  public byte getContinuationFlag()
  {
    return continuationFlag;
  }

  public int getFailureReport()
  {
    return failureReport;
  }

  public String getFromPath()
  {
    return fromPath;
  }

  public String getMessageId()
  {
    return messageId;
  }

  public String getMethod()
  {
    return method;
  }

  public int getSuccessReport()
  {
    return successReport;
  }

  public String getToPath()
  {
    return toPath;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public String getStatus() {
    return status;
  }
}
