package com.ericsson.research.log;

/**
 * A Handler which posts log messages to a backend server over http. This is a
 * non-blocking action which is implemented in the HttpPostThread class.
 */
public class HttpHandler extends Handler
{

	/**
	 * The HTTP handler sends every log message via HTTP POST to a backend
	 * server in a separate thread. The data posted on the server is in the
	 * same format as if logged locally.
	 */
	public void pushLogMessage( String msg )
	{

		// A new thread is started for each message, so logging never waits on the network.
		Thread postThread = null;

		postThread = new HttpPostThread(this, msg, "http://sljkdfklsdfj");

		postThread.start();
	}

}
