/*
 * Holds one name and value of a ServiceDescriptor together with its local flag; after construction
 * only the value and the flag can change.
 */
package com.ericsson.research.warp.api.configuration;

import java.io.Serializable;

/**
 * A named value of a service descriptor; local ones are not published.
 */
public class ServiceProperty implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private ServiceDescriptor	descriptor;
	private String				name;
	private String				value;
	private boolean				local;

	public ServiceProperty(ServiceDescriptor descriptor, String name, String value, boolean local)
	{
		this.descriptor = descriptor;
		this.name = name;
		this.value = value;
		this.local = local;
	}

	public String getName()
	{
		return this.name;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setLocal(boolean local)
	{
		this.local = local;
	}

	/**
	 * A property named port with value 80 prints as port=80, and a null value prints as port=null.
	 */
	public String toString()
	{
		return this.name + "=" + this.value;
	}
}
