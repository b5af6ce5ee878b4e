package com.ericsson.research.util;

/**
	All observers must implement this interface to receive
	events from objects implementing the IObservable-interface.
**/
public interface IObserver
{
	// -----------------------------------------------------------------
	// UPDATE
	// -----------------------------------------------------------------
	/**
	The implementing class must override this method in order to receive
	events from any observed objects.

	@param o  Reference to the observed object.
	@param arg  Message from observed object.
	*/
	public void update(Object o, Object arg);
}
