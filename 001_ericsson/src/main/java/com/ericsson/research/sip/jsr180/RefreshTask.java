/*
 * Runs one scheduled refresh. When the timer fires, it looks up the listener registered under its
 * id in the helper's shared listener table, drops the helper's timer entry for that id, and asks
 * the listener to open a refresh output stream with the stored expiry. Any failure is reported
 * back to that same listener through failureOccurred.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.Logger;

import java.io.IOException;
import java.util.TimerTask;

import javay.microedition.sip.SipException;

final class RefreshTask extends TimerTask {

	private int refreshId;
	private long expires;
	private final SipRefreshHelperImpl helper;

	RefreshTask(SipRefreshHelperImpl helper, int refreshId, long expires) {
		this.helper = helper;
		this.refreshId = refreshId;
		this.expires = expires;
	}

	public final void run() {
		Logger.log("Refresh triggered for id="+refreshId+", new requested expires="+expires,2);
		SipRefreshRequestListener srrl;

		srrl = (SipRefreshRequestListener) SipRefreshHelperImpl.getListeners(this.helper).get(new Integer(this.refreshId));

		// A closed id has no listener left, so a task that fires afterwards does nothing.
		if (srrl != null) {
			try {
				// The entry is removed first, so a later stopTimer for this id finds no timer to
				// cancel.
				SipRefreshHelperImpl.getTimers(this.helper).remove(new Integer(this.refreshId));
				srrl.openContentOutputStream(null, null, 0, this.expires);
			} catch (SipException e) {
				e.printStackTrace();
				srrl.failureOccurred(e.getErrorCode(), e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				srrl.failureOccurred(-105, e.getMessage());
			} catch (Exception e){
				e.printStackTrace();
				srrl.failureOccurred(-105, e.getMessage());
			}
		}
	}
}
