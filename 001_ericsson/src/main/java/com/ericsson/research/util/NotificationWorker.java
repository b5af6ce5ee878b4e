package com.ericsson.research.util;

/**
The notification worker delivers the work items queued in the
{@link Observable} work queue to their observers.
*/
final class NotificationWorker implements Runnable
{
	private boolean running = false;

	public NotificationWorker( Observable o )
	{
	}

	public final void run()
	{
		Object work = null;

		// ----------------------------------
		// Work loop
		// ------------------------------------
		while ( true )
		{
			// Wait until an item is available to dispatch
			synchronized ( Observable.getWorkQueue() )
			{
				while ( true )
				{
					if ( Observable.getWorkQueue().size() > 0 )
					{
						// Yes! Grab the work and delete it from the queue.
						work = Observable.getWorkQueue().firstElement();
						Observable.getWorkQueue().removeElementAt( 0 );
						break;
					}

					// No work; put the worker in a waiting state
					try { Observable.getWorkQueue().wait(); }
					catch ( InterruptedException e ){}
				}
			}

			// Anything to do?
			if ( work != null )
			{
				// Deliver the messages to the observers
				for ( int i = 0; i < ((WorkItem)work).getObservers().length; i++ )
				{
					try { ((WorkItem)work).getObservers()[i].update( ((WorkItem)work).getOwner(), ((WorkItem)work).getMessage() ); }
					catch ( Exception e )
					{
						System.out.println( "The called update() threw an exception." );
						System.out.println( "Message: " + e.getMessage() );
						e.printStackTrace();
					}
				}
			}
		}
	}
}

//EOF
