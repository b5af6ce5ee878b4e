package com.ericsson.research.util;

/**
	An observable is capable to having a set of observers.
**/
public interface IObservable
{
	// -----------------------------------------------------------------
	// ADD OBSERVER
	// -----------------------------------------------------------------
	/**
	Register an observer.

	@param observer The observer to register.
	**/
	public void addObserver(IObserver observer);

	// -----------------------------------------------------------------
	// DELETE OBSERVER
	// -----------------------------------------------------------------
	/**
	Unregister an observer.

	@param observer The observer to unregister.
	**/
	public void deleteObserver(IObserver observer);

	// -----------------------------------------------------------------
	// NOTIFY OBSERVERS
	// -----------------------------------------------------------------
	/**
	Notify all registered observers of an event.

	@param message The message the observers should be notified with.
	**/
	public void notifyObservers(Object message);

	// -----------------------------------------------------------------
	// DELETE OBSERVERS
	// -----------------------------------------------------------------
	/**
	Unregister all observers.
	**/
	public void deleteObservers();

	// -----------------------------------------------------------------
	// COUNT OBSERVERS
	// -----------------------------------------------------------------
	/**
	Count the number of observers associated with this class.

	@return The number of observers associated with this class.
	**/
	public int countObservers();
}
