/*
 * Lazily made singleton whose stop hands a refresh id, as enableRefresh returned it, to
 * SipRefreshHelperImpl's instance.
 */
package javay.microedition.sip;

import com.ericsson.research.sip.jsr180.SipRefreshHelperImpl;

/**
 * Stops the refreshes that SipClientConnection.enableRefresh started.
 */
public class SipRefreshHelper {

	private static SipRefreshHelper instance;

	private SipRefreshHelper() {
	}

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized SipRefreshHelper getInstance() {
		if (instance == null) {
			instance = new SipRefreshHelper();
		}
		return instance;
	}

	public void stop(int refreshID) throws SipException {
		SipRefreshHelperImpl.getInstance().stop(refreshID);
	}
}
