/*
 * Manages refresh ids. register gives each listener a new id, and start arms a one-shot Timer for
 * that id that later runs a RefreshTask. update, stop and close act on the listener and timer
 * tables keyed by the id. An update with expires 0 drops the id entirely before asking the
 * listener for a final output stream, while any other value cancels only the pending timer.
 * RefreshTask reads both tables through the static accessors.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;

import javay.microedition.sip.SipException;

public class SipRefreshHelperImpl {

	/**
	 * Created on the first getInstance call.
	 */
	private static SipRefreshHelperImpl instance = null;

	private Hashtable listeners;

	private Hashtable timers;

	private int refreshIdCounter = 0;

	private SipRefreshHelperImpl() {
		this.listeners = new Hashtable();
		this.timers = new Hashtable();
	}

	public static SipRefreshHelperImpl getInstance() {
		if (instance == null) {
			instance = new SipRefreshHelperImpl();
		}
		return instance;
	}

	public void stop(int refreshID) throws SipException {

		SipRefreshRequestListener srrl;

		// srrl is used only if update throws IllegalArgumentException; for an unknown id update
		// returns null and nothing is reported.
		srrl = (SipRefreshRequestListener) this.listeners.get(new Integer(refreshID));

		try {
			this.update(refreshID, null, null, 0, 0);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			srrl.failureOccurred(-103, e.getMessage());
		}
	}

	public OutputStream update(int refreshID, String[] contact, String type, int length, int expires) throws SipException {

		Logger.log("Update requested for id="+refreshID+", new requested expires="+expires,2);

		SipRefreshRequestListener srrl;

		srrl = (SipRefreshRequestListener) this.listeners.get(new Integer(refreshID));

		OutputStream os = null;

		if (srrl == null) {
			return null;
		}

		try {
			if (expires == 0) {
				this.close(refreshID);
			} else {
				this.stopTimer(refreshID);
			}

			os = srrl.openContentOutputStream(contact, type, length, expires);

		} catch (IOException e) {
			e.printStackTrace();
			srrl.failureOccurred(-102, e.getMessage());
		}

		return os;
	}

	public void start(int refreshId, long expires) {
		Logger.log("SRH.start(refreshId="+refreshId+")",2);
		RefreshTask timer = new RefreshTask(this, refreshId, expires);
		Timer t = new Timer();
		this.timers.put(new Integer(refreshId), t);

		long scheduleTime = 0;
		// Refresh before the original expiry runs out.
		if (expires > 1200) {
			scheduleTime = expires - 600;
		} else {
			scheduleTime = expires / 2;
		}
		scheduleTime = scheduleTime * 1000;

		t.schedule(timer, scheduleTime);
	}

	protected final int register(SipRefreshRequestListener srrl) {
		// Pre-increment makes the first id 1, and each call takes the next number.
		Integer refreshId = new Integer(++refreshIdCounter);
		this.listeners.put(refreshId, srrl);
		return refreshId.intValue();
	}

	public void close(int refreshId) {
		Logger.log("SRH.close(refreshId="+refreshId+")",2);
		this.stopTimer(refreshId);
		this.listeners.remove(new Integer(refreshId));
	}

	private void stopTimer(int refreshId) {
		Logger.log("SRH.stopTimer(refreshId="+refreshId+")",2);
		Timer t = (Timer) this.timers.get(new Integer(refreshId));

		if (t != null) {
			t.cancel();
			this.timers.remove(new Integer(refreshId));
		}
	}

	static Hashtable getListeners(SipRefreshHelperImpl refreshHelper) {
		return refreshHelper.listeners;
	}

	static Hashtable getTimers(SipRefreshHelperImpl refreshHelper) {
		return refreshHelper.timers;
	}
}
