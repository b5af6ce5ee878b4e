/*
 * Checked exception built from either a message or a cause, never from both together.
 */
package com.ericsson.research.warp.api.configuration;

public class ServiceDescriptorStorageException extends Exception
{

	private static final long	serialVersionUID	= 1L;

	public ServiceDescriptorStorageException(String message)
	{
		super(message);
	}

	public ServiceDescriptorStorageException(Throwable cause)
	{
		super(cause);
	}

}
