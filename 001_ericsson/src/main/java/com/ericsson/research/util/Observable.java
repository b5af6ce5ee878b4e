package com.ericsson.research.util;

import java.util.Vector;

public abstract class Observable implements IObservable {
	private Vector observers;
	private static Vector workQueue = new Vector();
	private static Vector workers;
	private static int workerCount = 5;

	// -----------------------------------------------------------------
	// CONSTRUCTOR
	// -----------------------------------------------------------------
	/**
	Creates an observable and sets the number of notification workers that all observables share,
	starting them if none run yet; with 0, notifications are delivered directly.
	*/
	protected Observable(int WORKER_COUNT) {
		workerCount = WORKER_COUNT;
		observers = new Vector();

		//
		// Create workers
		//
		if (workers == null || workers.isEmpty()) {
			workers = new Vector();

			for (int i = 0; i < workerCount; i += 1) {
				NotificationWorker worker = new NotificationWorker(this);
				workers.addElement(worker);

				Thread t = new Thread(worker);
				t.start();
			}
		}
	}
	// -----------------------------------------------------------------
	// CONSTRUCTOR
	// -----------------------------------------------------------------

	/**
	 Creates an observable and starts the shared notification workers if they are not running yet.
	 */
	protected Observable() {
		this.observers = new Vector();

		//
		// Create workers
		//
		if (Observable.workers == null) {
			Observable.workers = new Vector();

			for (int i = 0; i < Observable.workerCount; i += 1) {
				NotificationWorker worker = new NotificationWorker(this);
				Observable.workers.addElement(worker);

				Thread t = new Thread(worker);
				t.start();
			}
		}
	}

	// -----------------------------------------------------------------
	// ADD OBSERVER
	// -----------------------------------------------------------------
	/**
	Register an observer. A given observer may only be registered once.

	@param observer Observer to register.
	**/
	public void addObserver(IObserver observer) {
		synchronized (this.observers) {
			if (!this.observers.contains(observer)) {
				this.observers.addElement(observer);
			}
		}
	}

	// -----------------------------------------------------------------
	// DELETE OBSERVER
	// -----------------------------------------------------------------
	/**
	Unregister an observer. Fails silently if the observer isn't currently registered.

	@param observer Observer to unregister.
	**/
	public void deleteObserver(IObserver observer) {
		synchronized (this.observers) {
			if (this.observers.contains(observer)) {
				this.observers.removeElement(observer);
			}
		}
	}

	// -----------------------------------------------------------------
	// NOTIFY OBSERVERS
	// -----------------------------------------------------------------
	/**
	Notifies all registered observers.<br>
	<br>
	@param message Message sent to the observers.
	**/
	public void notifyObservers(Object message) {
		final WorkItem item;

		synchronized (workQueue) {
			// Create work item
			item = new WorkItem(this, this, message, this.observers);

			if (workerCount <= 0) {
				// Offline mode, deliver message directly
				for (int i = 0; i < item.getObservers().length; i += 1) {
					try {
						item.getObservers()[i].update(item.getOwner(), item.getMessage());
					}
					catch (Exception e) {
						System.out.println("The called update() threw an exception.");
						System.out.println("Message: " + e.getMessage());
						e.printStackTrace();
					}
				}
			} else {
				// Queue the item for the workers
				workQueue.addElement(item);
				workQueue.notify();
			}
		}
	}

	// -----------------------------------------------------------------
	// COUNT OBSERVERS
	// -----------------------------------------------------------------
	/**
	Returns the number of observers currently registered.<br>
	<br>
	*/
	public int countObservers() {
		int size;
		synchronized (this.observers) {
			size = this.observers.size();
		}
		return size;
	}

	// -----------------------------------------------------------------
	// DELETE OBSERVERS
	// -----------------------------------------------------------------
	/**
	Unregister all observers.
	*/
	public void deleteObservers() {
		synchronized (this.observers) {
			this.observers.removeAllElements();
		}
	}

	// -----------------------------------------------------------------
	// GET WORK QUEUE
	// -----------------------------------------------------------------
	/**
	Get the notification work queue
	@return The shared work queue
	*/
	static Vector getWorkQueue() {
		return workQueue;
	}
}
//EOF
