package com.ericsson.research.sip;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.header.CallIDHeader;
import com.ericsson.research.sip.header.EventHeader;
import com.ericsson.research.sip.header.FromHeader;
import com.ericsson.research.sip.header.ToHeader;

import java.util.Hashtable;

/**
 * events that the client is subscribed to
 */
public class SipEngineSubscription {
	/**
	 * Hashtable of subscribed events
	 */
	private static final Hashtable subscriptions = new Hashtable();
	/**
	 * Hashtable with the refresh id for a subscribed event
	 */
	private static final Hashtable refreshIds = new Hashtable();

	/**
	 * adds a subscription to an event
	 * @param request containing the SUBSCRIBE to add
	 * @param subscriptionDialog the corresponding dialog
	 */
	public static void addSubscription(SipRequest request, SipEngineDialog subscriptionDialog) {
		Logger.log("SipEngineSubscription::addSubscription", 16);
		// Stored under the From tag (local), while remove and refresh lookups use the To tag; the
		// two match only when the tags are equal.
		SubscriptionId id = createSubscriptionId(request,true);
		subscriptions.put(id.getSubscriptionId(),subscriptionDialog);
	}

	/**
	 * @param request SUBSCRIBE request
	 * @param local whether the From tag (true) or the To tag (false) identifies the subscription
	 * @return the subcription dialog corresponding to the SUBSCRIBE request or null if there is no initialized
	 * dialog corresponding to the SUBSCRIBE
	 */
	public static SipEngineDialog getSubscriptionDialog(SipRequest request, boolean local) {
		SipEngineDialog subscriptionDialog = null;
		SubscriptionId id = createSubscriptionId(request,local);

		if ((subscriptionDialog = (SipEngineDialog)subscriptions.get(id.getSubscriptionId())) != null) {
			// found matching subscriptionDialog, only an initialized one is returned
			if(subscriptionDialog.getState() != 3) {
				subscriptionDialog = null;
			}
		}
		return subscriptionDialog;
	}

	/**
	 * @param request SUBSCRIBE request
	 * @return the refresh id of the matching subscription or 0 if none is stored
	 */
	public static int getRefreshSubscriptionId(SipRequest request) {
	    int lastNumber = 0;
		SubscriptionId id = createSubscriptionId(request,false);

		Object sessionId;
		if ((sessionId = refreshIds.get(id.getSubscriptionId())) != null) {
		    // Stored as Integer and read back by parsing its text.
		    lastNumber = Integer.parseInt(sessionId.toString());
		}
		return lastNumber;
	}

	/**
	 * removes a subcription from an event that has expired
	 * @param request containing the SUBSCRIBE to remove
	 */
	public static void removeSubscription(SipRequest request) {
		SubscriptionId id = createSubscriptionId(request,false);

		subscriptions.remove(id.getSubscriptionId());
		refreshIds.remove(id.getSubscriptionId());
	}

	/**
	 * checks if there is a subscription to an event
	 * @param request containing the NOTIFY to check
	 */
	public static boolean matchSubscriptionEvent(SipRequest request) {
		SubscriptionId id = null;

		// A request without an Event header gives no id and never matches.
		if ((id = createSubscriptionId(request, false)) == null){
			return false;
		}

		SipEngineDialog subscriptionDialog = null;

		if ((subscriptionDialog = (SipEngineDialog)subscriptions.get(id.getSubscriptionId())) == null) {
			// unmatched
			Logger.log("SipEngineSubscription- event not matched",16);
			return false;
		}
		else {
			// matched
			Logger.log("SipEngineSubscription- event matched",16);
			return true;
		}
	}


	/**
	 * Add the refresh value id
	 * @param request
	 * @param refreshId
	 */
	public static void addRefreshSubscription(SipRequest request, int refreshId) {
		SubscriptionId id = createSubscriptionId(request,true);

		refreshIds.put(id.getSubscriptionId(),new Integer(refreshId));
	}

	/**
	 * @param request SUBSCRIBE request
	 * @param local whether the From tag (true) or the To tag (false) is used
	 * @return  the subscription id of the request or null if it has no Event header
	 */
	private static SubscriptionId createSubscriptionId(SipRequest request, boolean local) {
		SubscriptionId id = null;
		String fromtag = null;
		String callId=((CallIDHeader)request.getHeader("Call-ID")).getCallId();
		if (local) {
			fromtag = ((FromHeader)request.getHeader("From")).getParameter("tag");
		}
		else {
			fromtag = ((ToHeader)request.getHeader("To")).getParameter("tag");
		}
		// Checked after the tags are read, so a missing From or To header still throws first.
		if (request.getHeader("Event")==null){
			return null;
		}
		String event = ((EventHeader)request.getHeader("Event")).getEvent();
		id = new SubscriptionId(callId, fromtag, event);
		return id;
	}

}
