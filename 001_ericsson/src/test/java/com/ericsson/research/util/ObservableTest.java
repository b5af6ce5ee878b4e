/*
 * Checks that an Observable built with argument 1 calls its observers on a thread other than the
 * caller's. It does this by queueing the thread seen in update and comparing it with the test
 * thread.
 */
package com.ericsson.research.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ObservableTest
{
	@Test
	public void observableWithWorkersNotifiesOnAWorkerThread() throws Exception
	{
		final LinkedBlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
		Observable observable = new Observable( 1 ) {
		};
		observable.addObserver( new IObserver() {
			public void update( Object o, Object message ) {
				threads.add( Thread.currentThread() );
			}
		} );
		observable.notifyObservers( "seat booked" );
		// The timed poll waits for the asynchronous call, and null after five seconds means no
		// observer was called.
		Thread thread = threads.poll( 5, TimeUnit.SECONDS );
		assertNotNull( thread );
		assertNotSame( Thread.currentThread(), thread );
	}
}
