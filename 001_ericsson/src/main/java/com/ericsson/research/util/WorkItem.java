package com.ericsson.research.util;

import java.util.Vector;

final class WorkItem
{
	private IObserver[] observers;
	private Object message;
	private Object owner;

	// ----------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------
	/**
	Construct a new work item based on copies of the active observers and message
	*/
	public WorkItem( Observable o, Object owner, Object arg, Vector observers )
	{
		this.observers = new IObserver[ observers.size() ];
		observers.copyInto( this.observers );
		message = arg;
		this.owner = owner;
	}

	// ----------------------------------------------------------------------
	// GET OBSERVERS
	// ----------------------------------------------------------------------
	/**
	Get the active observers
	@return	Active observers
	*/
	public final IObserver[] getObservers()
	{
		return observers;
	}

	// ----------------------------------------------------------------------
	// GET MESSAGE
	// ----------------------------------------------------------------------
	/**
	Get the active message
	@return	Active message
	*/
	public final Object getMessage()
	{
		return message;
	}

	// ----------------------------------------------------------------------
	// GET OWNER
	// ----------------------------------------------------------------------
	/**
	Get the owner
	@return	Owner
	*/
	public final Object getOwner()
	{
		return owner;
	}
}

//EOF
