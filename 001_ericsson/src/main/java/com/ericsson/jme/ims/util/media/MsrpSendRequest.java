package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.core.media.FramedMediaImpl;
import com.ericsson.jme.ims.util.CopyUtil;
import com.ericsson.jme.ims.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * This class encodes one of more MSRP SEND messages to write to the stream.
 * For larger messages, a number of MSRP transactions are nedded and this class
 * may be used to encode a number MsrpTransactions, dividing the data.
 *
 *
 */
public class MsrpSendRequest extends MsrpOutgoingMessage {
    private int successReportFlag;
    private int failureReportFlag;
    private byte[] content;
    private int totalSize;
    private String contentType;
    private String fileName;
    FramedMediaImpl media;
    private Hashtable extraHeaders = new Hashtable ();
    private String currentHeaderName;
    private String currentHeaderValue;
    private Hashtable transactions;
    boolean responsePending;
    private int nextTransactionIndex;
    private int transactionCount;
    private FileConnection fileConnection;
    private boolean fileBased;
    private InputStream fileInput;
    private int rangeStart;
    private int rangeEnd;

    /**
     * Constructor for this class
     *
     * @param content Data to send
     * @param contentType Content-type for this message, may be null
     * @param media Parant media
     */
    public MsrpSendRequest(byte[] content, String contentType, FramedMediaImpl media) {
        // A null content array throws here, before totalSize is set.
        this.content = CopyUtil.copy(content);
        this.contentType = contentType;
        this.media = media;
        transactions = new Hashtable ();
        responsePending = true;

        totalSize = content.length;
        fileBased = false;
        computeTransactionCount();
    }

    /**
     * Constructor for this class for a file-based message
     *
     * @param locator Locator for the file
     * @param contentType Content-Type for this message
     * @param media Parant Media
     * @throws IOException if the file does not exist or an error occurrs opening it
     */
    public MsrpSendRequest(String locator, String contentType, FramedMediaImpl media) throws IOException {
        this.contentType = contentType;
        this.media = media;
        transactions = new Hashtable();
        responsePending = true;

        fileBased = true;
        fileConnection = (FileConnection) Connector.open(locator);
        fileName = fileConnection.getName();

        Log.debug("Opening " + locator);
        Log.debug("ContentType:" + contentType);
        Log.debug("FileName:" + fileName);

        if (fileConnection.exists()) {
            fileInput = fileConnection.openInputStream();
            // File sizes above Integer.MAX_VALUE overflow in this cast.
            totalSize = (int) fileConnection.fileSize();
            computeTransactionCount();
        } else {
            fileConnection.close();
            throw new IOException("file not found");
        }
    }

    /**
     * Helper method for computing the number of transactions needed to send a
     * message, using chunks of 2048 bytes.
     */
    private void computeTransactionCount() {
        transactionCount = totalSize / 2048;
        if (totalSize % 2048
            > 0) {
            transactionCount++;
        }
        if (0 == transactionCount) {
            transactionCount = 1;
        }
    }

    /**
     * Gets the total size of the data
     *
     * @return int
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Gets the nr of transactions this message contains
     *
     * @return int
     */
    public int getNrOfTransactions() {
        return transactionCount;
    }

    /**
     * Get the next MSRP transaction from the message. The transaction returned
     * is complete with MSRP envelope.
     *
     * @return MsrpOutgoingTransaction, or null if all transactions have been created
     */
    public MsrpOutgoingTransaction getNextTransaction() {
        // An id is generated even when null is returned below.
        String transactId = MsrpOutgoingMessage.generateMessageId();

        if (nextTransactionIndex == transactionCount) {
            return null;
        }

        int len = totalSize;

        // Byte-Range is 1-based and inclusive. rangeEnd starts at 0, so the first chunk starts at
        // 1.
        rangeStart = rangeEnd + 1;
        if (nextTransactionIndex == transactionCount - 1) {
            // The last chunk ends at the total size. For 5000 bytes the ranges are 1-2048,
            // 2049-4096 and 4097-5000. Empty content gives 1-0/0.
            rangeEnd = len;
        } else {
            rangeEnd = rangeStart + 2048 - 1;
        }

        Log.debug("Creating header in MsrpSendRequest");

        String header = "MSRP " + transactId + " SEND" + "\r\n";
        header = header.concat("To-Path: " + getRemoteUrl() + "\r\n");
        header = header.concat("From-Path: " + getMyUrl() + "\r\n");
        header = header.concat("Message-ID: " + getMessageId() + "\r\n");
        header = header.concat("Byte-Range: " + rangeStart + "-" + rangeEnd + "/" + len + "\r\n");

        if (successReportFlag == 1) {
            header = header.concat("Success-Report: yes" + "\r\n");
        } else {
            header = header.concat("Success-Report: no" + "\r\n");
        }

        if (failureReportFlag == 1) {
            header = header.concat("Failure-Report: yes" + "\r\n");
        } else if (failureReportFlag == 3) {
            header = header.concat("Failure-Report: partial" + "\r\n");
        } else {
            header = header.concat("Failure-Report: no" + "\r\n");
        }
        Enumeration e = extraHeaders.keys();

        while (e.hasMoreElements()) {
            currentHeaderName = (String) e.nextElement();
            currentHeaderValue = (String) extraHeaders.get(currentHeaderName);
            // A header with an empty value is written as its name alone, with no colon.
            if (!currentHeaderValue.equals("")) {
                header = header.concat(currentHeaderName + ": " + currentHeaderValue + "\r\n");
            } else {
                header = header.concat(currentHeaderName + "\r\n");
            }
        }

        Log.debug("Header: " + header);

        if (null != fileName) {
            header = header.concat("Content-Disposition: attachment;filename=" + fileName + "\r\n");
        }

        // The blank line that separates headers from the body is written when a Content-Type
        // is set or the chunk carries data.
        if (contentType != null) {
            header = header.concat("Content-Type: " + contentType + "\r\n");
            header = header.concat("\r\n");
        } else if (rangeEnd >= rangeStart) {
            header = header.concat("\r\n");
        }

        String endLine = "-------" + transactId;
        boolean lastTransaction;
        // '+' tells the receiver more chunks follow; '$' marks the final chunk.
        if (nextTransactionIndex == transactionCount - 1) {
            endLine = endLine.concat("$");
            lastTransaction = true;
        } else {
            endLine = endLine.concat("+");
            lastTransaction = false;
        }
        endLine = endLine.concat("\r\n");

        // The buffer size is computed from the encoded header bytes, the same bytes used to fill it.
        int dataLength = header.getBytes().length + (rangeEnd - rangeStart) + 1 +
                         endLine.length();

        if (contentType != null || rangeEnd >= rangeStart) {
            dataLength += 2; // "\r\n" at end of content if a Content-Type is set or data is sent.
        }

        byte[] headerData = header.getBytes();
        byte[] crlf ="\r\n".getBytes();
        byte[] endLineData = endLine.getBytes();
        byte[] data = new byte[dataLength];
        int i = 0;
        for (int index = 0; index < headerData.length; index++) {
            data[i++] = headerData[index];
        }

        int index;
        if (fileBased) {
            byte[] chunk = new byte[rangeEnd - rangeStart + 1];
            try {
                boolean finished = false;
                int offset = 0;
                int nrRead;

                // read() can return fewer bytes than asked for, so this loops until the chunk is
                // full or EOF is reached. If the file ends early, the rest of the chunk stays
                // zero.
                while ((offset < chunk.length) && (!finished)) {
                    if ( (nrRead = fileInput.read(chunk, offset, chunk.length - offset)) >= 0) {
                        offset += nrRead;
                    } else {
                        finished = true;
                    }
                }
                for (index = 0; index < chunk.length; index++) {
                    data[i++] = chunk[index];
                }
            } catch (IOException e1) { e1.printStackTrace(); }
          } else {
            // The range is 1-based, so content index rangeStart-1 through rangeEnd-1 is copied.
            for (index = rangeStart - 1; index < rangeEnd; index++) {
                data[i++] = content[index];
            }
        }
        if (contentType != null || rangeEnd >= rangeStart) {
            for (index = 0; index < 2; index++) {
                data[i++] = crlf[index];
            }
        }
        for (index = 0; index < endLineData.length; index++) {
            data[i++] = endLineData[index];
        }
        // Chunk sizes are kept per transaction id so acknowledged bytes can be added up later.
        transactions.put(transactId, new TransactionStatus(this, rangeEnd - rangeStart + 1, failureReportFlag, this));
        nextTransactionIndex++;

        // The file is closed only after its final chunk has been built.
        if (fileBased && (nextTransactionIndex == transactionCount)) {
            try {
                fileInput.close();
                fileConnection.close();
            } catch (IOException e1) { e1.printStackTrace(); }
        }

        return new MsrpOutgoingTransaction(data, getMessageId(), transactId, lastTransaction);
    }

    /**
     * Set the Request Failure flag for this message
     *
     * @param requestFailureReport 1 for Failure-Report yes, 3 for partial, otherwise no
     */
    public void setRequestFailureReportFlag(int requestFailureReport) {
        failureReportFlag = requestFailureReport;
    }

    /**
     * Sets the Request Success flag for this message
     *
     * @param requestSuccessReport 1 for Success-Report yes, otherwise no
     */
    public void setRequestSuccessReportFlag(int requestSuccessReport) {
        successReportFlag = requestSuccessReport;
    }

    /**
     * Set additional headers to this message.
     *
     * @param headers Headers to set in this message
     */
    public void setExtraHeaders(Hashtable headers){
        extraHeaders = CopyUtil.copy(headers);
    }

    /**
     * Look-up a pending transaction.
     *
     * @param id Transaction Id to look for
     * @return boolean transaction with this ID was found
     */
    public boolean lookUpTransaction(String id) {
        return transactions.containsKey(id);
    }

    /**
     * Calculates the number of transferred bytes so far. Positive response is
     * taken into account only if Failure-report yes was requested.
     *
     * @param id Transaction Id to look up
     * @return int Nr of bytes transferred.
     */
    public int calcutateTransferredBytes(String id) {
        int size = 0;
        TransactionStatus status;
        status = (TransactionStatus) transactions.get(id);
        if (status == null) {
            Log.debug("TransactionStatus is null");
        }

        try {
            // If the id is unknown, status is null and the exception is logged; the total is still
            // computed.
            status.markResponseReceived();
            status.cancelTimer();
        } catch (Exception e) {
          Log.error("calculateTransferredBytes threw exception 1", e);
        }

        try {
            Enumeration enumeration = transactions.elements();
            while (enumeration.hasMoreElements()) {
                status = (TransactionStatus) enumeration.nextElement();

                // Acknowledged bytes are counted only when Failure-Report is "yes"; otherwise the
                // result is always 0.
                if (failureReportFlag == 1) {
                    if (status.isResponseReceived()) {
                        size += status.getSize();
                    }
                }
            }
        } catch (Exception e) {
            Log.error("calculateTransferredBytes threw exception 2", e);
        }
        return size;
    }

    /**
     * Starts the response timer
     *
     * @param trans Transaction ID that we're expecting a response on
     */
    public void startTimer(String trans) {
        Log.debug("startTimer(): Starting timer for: " + trans);
        TransactionStatus status;
        status = (TransactionStatus) transactions.get(trans);
        if (status != null){
            status.startTimer();
        }
    }

    /**
     * Resets all timers for this SEND request
     */
    public void resetTimer(){
        Log.debug("resetTimer");
        // Clearing responsePending stops any later timeout from reporting a response timeout.
        responsePending = false;
        TransactionStatus status;
        Enumeration e = transactions.elements();
        while (e.hasMoreElements()){
            status = (TransactionStatus) e.nextElement();
            status.cancelTimer();
        }
    }
}
