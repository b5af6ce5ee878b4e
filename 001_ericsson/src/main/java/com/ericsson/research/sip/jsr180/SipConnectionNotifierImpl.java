/*
 * Listens on a server port and turns each incoming request into a server connection. The engine
 * delivers requests to doRequest, which queues them in a shared vector, wakes any waiters and
 * notifies the listener. acceptAndOpen blocks until the queue is non-empty and then removes the
 * oldest request. close sets the queue to null under its lock, so blocked and later accept calls
 * return null and later deliveries are ignored; it then shuts down the engine side.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.SipEngineExceptionHandler;
import com.ericsson.research.sip.SipIPConnection;
import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.SipUAS;
import com.ericsson.research.sip.address.URI;

import java.io.IOException;
import java.util.Vector;

import javay.microedition.sip.SipConnectionNotifier;
import javay.microedition.sip.SipServerConnection;
import javay.microedition.sip.SipServerConnectionListener;

public class SipConnectionNotifierImpl extends SipUAS implements
SipEngineExceptionHandler, SipConnectionNotifier {
	private SipIPConnection ipConnection;
	/**
	 * First-in, first-out queue of received requests; it also serves as the lock for accept and
	 * delivery, and is null once closed.
	 */
	private Vector pendingRequests;
	private SipServerConnectionListener listener;
	private URI localUri;

	public SipConnectionNotifierImpl(URI uri) throws IOException {
		this.localUri = uri;
		this.setExceptionHandler(this);

		this.pendingRequests = new Vector();

		try {
			// A failure to open the port goes to this object's own handler and then to the caller,
			// which may try another port.
			this.ipConnection = SipIPConnection.openServerPort(this, uri.getHostPort().getPort(), uri.getSchemedTransport());
			this.setUAS(this);
		} catch (SipEngineException e) {
			processException(e);
			throw new IOException("Cannot open port " + uri.getHostPort().getPort());
		}
	}

	public SipServerConnection acceptAndOpen() {
		SipServerConnectionImpl ssc;
		// The vector is read once into a local because close may set the field to null; the loop
		// checks the field again after each wake-up.
		Vector pending = this.pendingRequests;
		if (pending == null) {
			return null;
		}
		synchronized (pending) {
			while (this.pendingRequests != null && this.pendingRequests.isEmpty()) {
				try {
					// Interrupts are swallowed, so the wait goes on until a request arrives or
					// close runs.
					this.pendingRequests.wait();
				} catch (InterruptedException e) {
				}
			}
			if (this.pendingRequests == null) {
				return null;
			}
			// The oldest request is taken first, so two queued requests are accepted in the order
			// they arrived.
			ssc = new SipServerConnectionImpl(this, (SipRequest) this.pendingRequests.firstElement());
			this.pendingRequests.removeElementAt(0);
			this.pendingRequests.notifyAll();
		}
		return ssc;
	}

	public String getLocalAddress() throws IOException {
		return ipConnection.getLocalAddress();
	}

	public int getLocalPort() throws IOException {
		return ipConnection.getLocalPort();
	}

	public void setListener(SipServerConnectionListener sscl)
	throws IOException {
		this.listener = sscl;
	}

	public void close() throws IOException {
		try {
			this.localUri = null;
			this.setExceptionHandler(null);
			// The vector is set to null and its waiters are woken; a later acceptAndOpen
			// returns null and a later doRequest is ignored.
			Vector pending = this.pendingRequests;
			if (pending != null) {
				synchronized (pending) {
					this.pendingRequests = null;
					pending.notifyAll();
				}
			}
			this.setUAS(null);
			this.terminate();
			this.ipConnection = null;
			this.listener = null;
		} catch (SipEngineException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void doRequest(SipRequest request) {
		Vector pending = this.pendingRequests;
		if (pending == null) {
			return;
		}
		synchronized (pending) {
			if (this.pendingRequests == null) {
				return;
			}
			this.pendingRequests.addElement(request);
			this.pendingRequests.notifyAll();
		}
		// The listener is notified after the request is queued and outside the lock, so a listener
		// that calls acceptAndOpen finds the request waiting.
		if (this.listener != null) {
			this.listener.notifyRequest(this);
		}
	}

	public void handleException(SipEngineException e) {
		e.printStackTrace();
	}

	public URI getURI() {
		return this.localUri;
	}

	public String toString() {
		return "SipConnectionNotifierImpl";
	}
}
