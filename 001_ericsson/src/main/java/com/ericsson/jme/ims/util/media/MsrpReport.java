/*
 * Builds a REPORT envelope answering an incoming MSRP transaction, echoing its message ID and byte
 * range with a status line. The constructor captures all of this from the transaction, so
 * getNextTransaction encodes the whole report as one envelope.
 */
package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.util.StatusCode;

/**
 * MSRP report messge
 *
 * Builds a single MSRP REPORT envelope for an incoming transaction.
 *
 */
public class MsrpReport extends MsrpOutgoingMessage {
    private String statusText;
    private String toPath;
    private String fromPath;
    private String byteRange;

    public MsrpReport(MsrpIncomingTransaction transaction, int statusCode) {
        this.toPath = transaction.getToPath();
        this.fromPath = transaction.getFromPath();
        setMessageId(transaction.getMessageId());
        // For a status code of 200 this gives "200 " followed by the reason text StatusCode
        // returns for it.
        this.statusText = statusCode + " " + StatusCode.getMsrpReason(statusCode);
        this.byteRange = transaction.getByteRange();
    }

    public MsrpOutgoingTransaction getNextTransaction() {
        // Each call draws a new transaction ID, so repeated calls give distinct envelopes.
        String transactId = MsrpOutgoingMessage.generateMessageId();

        String header = "MSRP " + transactId + " REPORT" + "\r\n";

        // The paths are swapped so the report goes back to whoever sent the incoming transaction.
        header = header.concat("To-Path: " + fromPath + "\r\n");
        header = header.concat("From-Path: " + toPath + "\r\n");
        header = header.concat("Message-ID: " + getMessageId() + "\r\n");
        header = header.concat("Byte-Range: " + byteRange + "\r\n");
        header = header.concat("Status: 000 " + statusText + "\r\n");

        String endLine = "-------" + transactId;
        // The '$' flag marks the envelope complete; the report has no body.
        endLine = endLine.concat("$\r\n");

        byte[] headerData = header.getBytes();
        byte[] endLineData = endLine.getBytes();

        byte[] data = new byte[headerData.length + endLineData.length];
        int i = 0;
        for (int index = 0; index < headerData.length; index++) {
            data[i++] = headerData[index];
        }
        for (int index = 0; index < endLineData.length; index++) {
            data[i++] = endLineData[index];
        }
        return new MsrpOutgoingTransaction(data, getMessageId(), transactId);
    }

    public int getNrOfTransactions() {
        return 1;
    }
}
