/*
 * Base class for outgoing MSRP messages: it holds the message id and both URLs, while subclasses
 * supply the transactions through getNextTransaction and getNrOfTransactions. Each construction
 * assigns a fresh random id, which setMessageId can replace.
 */
package com.ericsson.jme.ims.util.media;

import java.util.Random;

public abstract class MsrpOutgoingMessage
{
  private static Random random;
  private String messageId;
  private String myUrl;
  private String remoteUrl;

  public MsrpOutgoingMessage()
  {
    // One generator is shared by all instances and seeded from the clock at the first
    // construction; generateMessageId depends on it, so it must not run before any instance
    // exists.
    if (random == null) {
      random = new Random(System.currentTimeMillis());
    }
    messageId = generateMessageId();
  }

  public abstract MsrpOutgoingTransaction getNextTransaction();

  public abstract int getNrOfTransactions();

  public String getMessageId()
  {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public String getMyUrl() {
    return myUrl;
  }

  public void setMyUrl(String myUrl) {
    this.myUrl = myUrl;
  }

  public String getRemoteUrl() {
    return remoteUrl;
  }

  public void setRemoteUrl(String remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  // ten random characters from 0-9, A-Z and a-z
  protected static String generateMessageId() {
    byte[] temp = new byte[10];
    int randInt;
    for (int i = 0; i < 10; i++) {
      // Covers 62 values: 0-9 add 48, 10-35 add 55 (10 gives 'A'), and 36-61 add 61 (36 gives
      // 'a').
      randInt = random.nextInt(62);
      if (randInt < 10)
        temp[i] = (byte)(randInt + 48);
      else if (randInt < 36)
        temp[i] = (byte)(randInt + 55);
      else
        temp[i] = (byte)(randInt + 61);
    }

    return new String(temp);
  }
}
