/*
 * Callback interface whose single method receives a PeriodicTimerTask on a timeout event.
 */
package com.ericsson.jme.ims.core;

public interface PeriodicEventListener {

	public void timeOutEvent(PeriodicTimerTask ptt);
}
