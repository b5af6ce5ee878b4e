/*
 * Resolves a SIP URI into a clone with its "p2p" parameter removed, through one lazily created
 * shared instance; creation, termination and each resolution are logged at level 8.
 */
package com.ericsson.research.sip.p2p;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.SipURIResolver;
import com.ericsson.research.sip.address.URI;

public class P2PEngine implements SipURIResolver {

	private static P2PEngine	instance	= null;

	protected P2PEngine() {
		Logger.log(this + " is created", 8);
	}

	/**
	 * After terminate clears the instance, the next call creates a new engine.
	 */
	public static P2PEngine getInstance() {
		if (P2PEngine.instance == null) {
			P2PEngine.instance = new P2PEngine();
		}
		return P2PEngine.instance;
	}

	public static void terminate() {
		if (P2PEngine.instance != null) {
			Logger.log(instance + " is terminated", 8);
			P2PEngine.instance = null;
		}
	}

	@Override
	public URI resolveURI(URI sipuri) {
		URI result = sipuri.clone();
		result.removeParameter("p2p");
		Logger.log(this + " has resolved [" + sipuri + "] into [" + result
		        + "]", 8);
		return result;
	}

	public String toString() {
		return "P2P Engine";
	}
}
