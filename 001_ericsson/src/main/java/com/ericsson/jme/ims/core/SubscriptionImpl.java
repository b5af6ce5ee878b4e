/*
 * Manages one SIP event subscription as a small state machine. subscribe() and unsubscribe() check
 * that the service is open and that the state allows the call, then isValidMethod builds a
 * SUBSCRIBE with an Event header and an Expires header and sends it. notifyResponse reads the
 * reply, keeps the first dialog it sees, sets the state to 3 or back to 1 and calls the listener.
 * processDialogRequest answers every request in that dialog with 200 and passes NOTIFY requests to
 * the listener. The ending flag, set by unsubscribe(), tells the response handler whether a reply
 * ends the subscription.
 */
package com.ericsson.jme.ims.core;

import com.ericsson.jme.ims.DialogRequestHandler;
import com.ericsson.jme.ims.ServiceImpl;
import com.ericsson.jme.ims.platform.integration.PlatformIntegrationHandler;
import com.ericsson.jme.ims.util.Log;
import com.ericsson.jme.ims.util.StatusCode;

import java.io.IOException;

import javax.microedition.io.Connection;

import javay.microedition.ims.ServiceClosedException;
import javay.microedition.ims.core.Subscription;
import javay.microedition.ims.core.SubscriptionListener;
import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipServerConnection;

public class SubscriptionImpl extends ServiceMethodImpl implements DialogRequestHandler, Subscription
{
  /**
   * Value put in the Event header of every SUBSCRIBE this object sends.
   */
  private String event;
  /**
   * Only state 1 allows subscribe() and only state 3 allows unsubscribe(); either call sets 2 before
   * sending, and a send failure or notifyResponse replaces that value.
   */
  private int state;
  private SubscriptionListener listener = null;
  /**
   * Set by unsubscribe() and cleared by subscribe(), so responses after an unsubscribe are handled
   * as the end of the subscription.
   */
  private boolean ending = false;
  /**
   * Dialog taken from the first response that carries one; unsubscribe sends its request inside
   * it.
   */
  private SipDialog dialog;
  /**
   * Method does subscribe to event. States are handled here as well.
   * @param method either SUBSCRIBE (9) or UNSUBSCRIBE (10)
   */
  private void isValidMethod( int method)
  {
    MessageImpl subscriptionRequest;

    Log.debug("SubscriptionImpl.subscribe(): end=" + ending);
    subscriptionRequest = (MessageImpl)getNextRequest();
    // Both paths send method SUBSCRIBE; they differ only in the Expires value and in how the
    // request is sent.
    subscriptionRequest.setHeaderInternal("Event", event);
    subscriptionRequest.setMethod("SUBSCRIBE");
    try
    {
      if (method == 10)
      {
        // An Expires of 0, sent in the existing dialog, asks the server to end the subscription.
        subscriptionRequest.setHeaderInternal("Expires", "0");
        sendDialogRequest(dialog);
      }
      else if (method == 9)
      {
        // Uses the expiration read from the platform in the constructor, and passes
        // refreshListener, which only logs refresh events.
        subscriptionRequest.setHeaderInternal("Expires", subscriptionExpiration.toString());
        sendRequest(refreshListener);
      }
      // Runs only after a successful send, and stores the request under the same key (9 or 10)
      // that subscribe() and unsubscribe() clear.
      addPreviousRequest( method, subscriptionRequest);
    }
    catch (IOException ioe)
    {
      Log.error("SubscriptionImpl.subscribe(): send failed", ioe);
      if (! ending)
      {
        notifyStartFailed();
      }

      // After any send failure the state goes back to STATE_INACTIVE, with or without a listener call.
      state = STATE_INACTIVE;
    }
  }

  /**
   * Refresh callback passed with each initial SUBSCRIBE; it does not change this subscription.
   */
  private SubscriptionRefreshListener refreshListener = new SubscriptionRefreshListener(this, null);

  /**
   * Read once from the platform integration, then used as the Expires value of every new
   * SUBSCRIBE.
   */
  private Integer subscriptionExpiration;

  /**
   * Creates a subscription to the given event.
   * @param serviceImpl ServiceImpl
   * @param event The handled event.
   * @param preferredUserId String
   * @param toUserId String
   */
  public SubscriptionImpl(ServiceImpl serviceImpl, String event,
      String preferredUserId, String toUserId)
  {
    super( serviceImpl,preferredUserId, "SUBSCRIBE", toUserId, true);
    // Starts in STATE_INACTIVE, so subscribe() is the first call allowed.
    state = STATE_INACTIVE;
    this.subscriptionExpiration =
        PlatformIntegrationHandler.getPlatformIntegration().getSubscriptionExpiration();
    this.event = event;

    Log.debug("SubscriptionImpl.new() Created.");
  }

  /**
   * Set listener for this subscription.
   * @param listener Listener for this subscription.
   */
  public void setListener(SubscriptionListener listener)
  {
    Log.debug("SubscriptionImpl.setListener()");
    this.listener = listener;
  }

  /**
   * Retreive event for this subscription
   * @return String event for this subscription.
   */
  public String getEvent()
  {
    Log.debug("SubscriptionImpl.getEvent(): event = " + event);
    return event;
  }

  /**
   * Notification of a response to subscription.
   * @param scc Incoming response.
   */
  public synchronized void notifyResponse(SipClientConnection scc)
  {
    MessageImpl subscriptionResponse;
    int status;
    int msgType;
    try
    {
      Log.debug("SubscriptionImpl.notifyResponse()");
      // The response must be received before its dialog, method or status code is read.
      scc.receive(0);
      // Only the first response of each subscribe() that has a dialog sets dialog, and registers
      // this object as the handler for requests in that dialog.
      if (dialog == null)
      {
        dialog = ((SipConnection)scc).getDialog();
        if (dialog != null)
        {
          registerDialog(dialog, this);
        }
      }
      subscriptionResponse = MessageImpl.createReceivedMessage( getService().getAppConfig(), scc);

      // The response is stored under 10 once unsubscribe() has run and under 9 otherwise, matching
      // the key of the request.
      if ("SUBSCRIBE".equals(subscriptionResponse.getMethod()))
      {
        if (ending)
        {
          msgType = 10;
        }
        else
        {
          msgType = 9;
        }
        addPreviousResponse(msgType, subscriptionResponse);
      }

      status = ( (SipConnection) scc).getStatusCode();
      Log.debug("SubscriptionImpl.notifyResponse(): Listener set, Status = " +
                status);
      // Provisional replies change nothing; any 2xx counts as success; any other final code, such
      // as 404, sets STATE_INACTIVE and reports start failure, even while ending.
      if (status < 200)
      {
        return;
      }
      if (status >= 200 && status < 300)
      {
        if (ending)
        {
          state = STATE_INACTIVE;
          if (this.listener != null)
          {
            // Exceptions from the listener are logged and dropped so they cannot stop the state
            // change or the close below.
            try
            {
              this.listener.subscriptionTerminated(this);
            }
            catch (Exception e)
            {
              Log.error("Application callback implementation throws exception", e);
            }
          }

        }
        else
        {
          state = STATE_ACTIVE;
          if (this.listener != null)
          {
            try
            {
              this.listener.subscriptionStarted(this);
            }
            catch (Exception e)
            {
              Log.error("Application callback implementation throws exception", e);
            }
          }
        }
      }
      else
      {
        state = STATE_INACTIVE;
        notifyStartFailed();

      }
      // The client connection is closed only when the reply answers an unsubscribe.
      if (ending)
      {
        ( (Connection) scc).close();
      }
    }
    catch (Exception e)
    {
      // Any failure while reading or handling the reply is logged; a request still pending ends
      // as after a send failure.
      Log.error("SubscriptionImpl.notifyResponse(), unhandled exception", e);
      if (state == STATE_PENDING)
      {
        if (! ending)
        {
          notifyStartFailed();
        }
        state = STATE_INACTIVE;
      }
    }
  }

  /**
   * Answers an incoming dialog request with 200 and passes NOTIFY requests
   * to the listener.
   * @param ssc Incoming dialog request.
   */
  public synchronized void processDialogRequest( SipServerConnection ssc)
  {
    String method;
    MessageImpl notificationRequest;
    MessageImpl notificationResponse;
    MessageBodyPartImpl[] bodyPartList;
    byte[] content;
    try
    {
      Log.debug("SubscriptionIml.processDialogRequest():");
      notificationRequest = MessageImpl.createReceivedMessage(
        getService().getAppConfig(), ssc);
      // The 200 is sent before the method is checked, so every request in the dialog is accepted,
      // NOTIFY or not.
      notificationResponse = (MessageImpl)getNextResponse();
      notificationResponse.setStatusCode(StatusCode.SC_200_OK);
      sendResponseTo(notificationRequest);
      Log.debug("SubscriptionIml.processDialogRequest(): Sent OK");

      method = ( (SipConnection) ssc).getMethod();
      Log.debug("SubscriptionImpl.processDialogRequest(): Method = " + method);
      if (method.equals("NOTIFY"))
      {
        content = null;
        // Only the first body part is read, and only for logging as text; the listener gets the
        // whole request.
        bodyPartList = (MessageBodyPartImpl[])notificationRequest.
            getBodyPartsInternal();
        if ( (bodyPartList.length != 0) && (bodyPartList[0] != null))
        {
          content = bodyPartList[0].getContent();
        }
        if (content != null)
        {
          Log.debug("SubscriptionImpl.processDialogRequest(), content: " +
                    new String(content));
        }
        else
        {
          Log.debug("SubscriptionImpl.processDialogRequest(), content is null");
        }
        if (this.listener != null)
        {
          try
          {
            this.listener.subscriptionNotify(this, notificationRequest);
          }
          catch (Exception e)
          {
            Log.error("Application callback implementation throws exception", e);
          }
        }
      }
      ( (Connection) ssc).close();
    }
    catch (Exception e)
    {
      Log.error("SubscriptionImpl.processDialogRequest(), unhandled exception", e);
      try
      {
        ( (Connection) ssc).close();
      }
      catch (IOException ioe)
      {
        Log.error("SubscriptionImpl.processDialogRequest(), could not close connection", ioe);
      }
    }
  }

  public int getState()
  {
    return state;
  }

  public synchronized void subscribe() throws ServiceClosedException
  {
    Log.debug("SubscriptionImpl.subscribe()");
    // Stored SUBSCRIBE exchanges are cleared before the checks, so even a call that then throws
    // discards them.
    clearPrevious(9);
    if (!isServiceOpen())
    {
      throw new ServiceClosedException("Service must be Open");
    }

    if (state != STATE_INACTIVE)
    {
      throw new IllegalStateException("subscribe() only allowed when in state STATE_INACTIVE (state = " + state + ")");
    }
    state = STATE_PENDING;
    ending = false;
    dialog = null;
    isValidMethod(9);
  }

  public synchronized void unsubscribe() throws ServiceClosedException
  {
    Log.debug("SubscriptionImpl.unsubscribe()");
    // Requires state 3; the request goes out in dialog with Expires 0.
    clearPrevious(10);
    if (!isServiceOpen())
    {
      throw new ServiceClosedException("Service must be Open");    }

    if (state != STATE_ACTIVE)
    {
      throw new IllegalStateException("unsubscribe() only allowed when in state STATE_ACTIVE (state = " + state + ")");
    }
    state = STATE_PENDING;
    // Set before the send, so isValidMethod and its error path see that this call ends the
    // subscription.
    ending = true;
    isValidMethod(10);
  }

  /**
   * Tells the listener, if one is set, that the start failed; used after a send failure and after
   * a final reply outside 2xx, and any exception it throws is logged.
   */
  private void notifyStartFailed()
  {
    if (listener != null)
    {
      try
      {
        listener.subscriptionStartFailed(this);
      }
      catch (Exception e)
      {
        Log.error("Application callback implementation throws exception", e);
      }
    }
  }
}
