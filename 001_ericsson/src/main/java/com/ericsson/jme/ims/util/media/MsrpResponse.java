package com.ericsson.jme.ims.util.media;

import com.ericsson.jme.ims.util.StatusCode;

/**
 * MSRP response messge
 *
 */
public class MsrpResponse extends MsrpOutgoingMessage {
    private String statusLine;
    private String toPath;
    private String fromPath;
    private String transactionId;

    /**
     * Creates the content of the message
     */
    public MsrpResponse(MsrpIncomingTransaction transaction, int statusCode) {
        this.toPath = transaction.getToPath();
        this.fromPath = transaction.getFromPath();
        // The response reuses the transaction id of the request it answers, and both the first
        // line and the end line carry it.
        this.transactionId = transaction.getTransactionId();
        this.statusLine = statusCode + " " + StatusCode.getMsrpReason(statusCode);
    }

    /**
     * Generate the MSRP envelope for this message. Only one envelope is
     * returned.
     *
     * @return MsrpOutgoingTransaction
     */
    public MsrpOutgoingTransaction getNextTransaction() {
        String header = "MSRP " + transactionId + " " + statusLine + "\r\n";
        // To-Path and From-Path are swapped so the response is addressed to the request's sender.
        header = header.concat("To-Path: " + fromPath + "\r\n");
        header = header.concat("From-Path: " + toPath + "\r\n");
        String endLine = "-------" + transactionId;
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
        // getMessageId() is never set in this class, so it returns whatever the base class holds.
        return new MsrpOutgoingTransaction(data, getMessageId(), transactionId);
    }

    /**
     * Get the nr of transactions that this message contains. Always 1.
     *
     * @return int Number of transactions encoded in this message
     */
    public int getNrOfTransactions() {
        return 1;
    }
}
