/*
 * Holds a service's configuration as an ordered list of named ServiceProperty entries, each with a
 * string value and a local flag, plus a separately kept service class and id. Setters overwrite an
 * existing entry of the same name in place or append a new one, and getters scan the list for the
 * first name that matches. The provider and service name properties, lowercased, feed getBaseURI
 * and getCanonicalServiceName.
 */
package com.ericsson.research.warp.api.configuration;

import com.ericsson.research.warp.api.WarpURI;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ServiceDescriptor implements Serializable, Cloneable
{

	private static final long		serialVersionUID	= 1L;
	/**
	 * Read only when a descriptor is constructed, so changing it affects descriptors made
	 * afterwards, not existing ones.
	 */
	public static String			defaultLogLevel		= "INFO";
	private long					id;
	private String					serviceClass;

	private List					properties			= new LinkedList();

	public ServiceDescriptor()
	{
		// The log level is set first and marked local, so a constructor extension with the same
		// name can overwrite it.
		this.setServiceProperty(ServicePropertyName.LOG_OUTPUT_LEVEL, ServiceDescriptor.defaultLogLevel, true);
	}

	public ServiceDescriptor(String serviceClass, String serviceProvider, String serviceName, String serviceURI,
			String lookupServiceURI, String[][] defaultConfigurationExtensions)
	{
		this();
		this.setServiceClass(serviceClass);
		this.setServiceProperty(ServicePropertyName.SERVICE_CLASS, serviceClass);
		this.setServiceProperty(ServicePropertyName.SERVICE_PROVIDER, serviceProvider);
		this.setServiceProperty(ServicePropertyName.SERVICE_NAME, serviceName);
		this.setServiceProperty(ServicePropertyName.LOOKUP_SERVICE_URI, lookupServiceURI, true);
		this.setServiceProperty(ServicePropertyName.SERVICE_URI, serviceURI);
		// Each extension tuple is {name, value} or {name, value, local}; the third item counts as
		// true only for the text true in any case, and tuples of other lengths are skipped.
		// Extensions run last, so they can overwrite any property set above.
		if (defaultConfigurationExtensions != null)
			for (int i = 0; i < defaultConfigurationExtensions.length; i++)
			{
				String[] tuple = defaultConfigurationExtensions[i];
				if (tuple.length == 2)
					this.setServiceProperty(tuple[0], tuple[1]);
				else if (tuple.length == 3)
					this.setServiceProperty(tuple[0], tuple[1], Boolean.valueOf(tuple[2]).booleanValue());
			}
	}

	public long getId()
	{
		return this.id;
	}

	/**
	 * Linear scan over the list; returns null when no entry has this name.
	 */
	public String getServiceProperty(String name)
	{
		for (Iterator it = this.properties.iterator(); it.hasNext();)
		{
			ServiceProperty prop = (ServiceProperty) it.next();
			if (prop.getName().equals(name))
				return prop.getValue();
		}
		return null;
	}
	
	public String getServiceProperty(ServicePropertyName name)
	{
		return this.getServiceProperty(name.toString());
	}
	
	/**
	 * Falls back to defaultValue when the property is absent or not a valid int, e.g. "30" gives
	 * 30 and "abc" gives the default.
	 */
	public int getServiceProperty(String name, int defaultValue)
	{
		String value = getServiceProperty(name);
		try {
			if(value == null) {
				return defaultValue;
			}else {
				return Integer.parseInt(value);
			}			
		}catch(NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public long getServiceProperty(ServicePropertyName name, int defaultValue)
	{
		return this.getServiceProperty(name.toString(), defaultValue);
	}

	/**
	 * Returns the live list, so changes made by callers change this descriptor.
	 */
	public List getServiceProperties()
	{
		return this.properties;
	}

	public void setServiceProperty(ServicePropertyName name, String value, boolean local)
	{
		this.setServiceProperty(name.toString(), value, local);
	}

	public void setServiceProperty(ServicePropertyName name, String value)
	{
		this.setServiceProperty(name, value, false);
	}

	public void setServiceProperty(String name, String value, boolean local)
	{
		// Keeps the serviceClass field in step with the service-class property, whichever setter
		// is used.
		if (ServicePropertyName.SERVICE_CLASS.toString().equals(name))
			this.setServiceClass(value);

		for (Iterator it = this.properties.iterator(); it.hasNext();)
		{
			ServiceProperty prop = (ServiceProperty) it.next();
			if (prop.getName().equals(name))
			{
				// For an existing entry both the value and the local flag are overwritten, so
				// calling the two-argument setter resets local to false.
				prop.setValue(value);
				prop.setLocal(local);
				return;
			}
		}
		ServiceProperty prop = new ServiceProperty(this, name.toString(), value, local);
		this.properties.add(prop);
	}

	public void setServiceProperty(String name, String value)
	{
		this.setServiceProperty(name, value, false);
	}

	public WarpURI getBaseURI()
	{
		return WarpURI.create(this.getProviderName(), this.getServiceName(), null, null);
	}

	public String toString()
	{
		return this.properties.toString();
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setServiceClass(String serviceClass)
	{
		this.serviceClass = serviceClass;
	}

	public String getServiceClass()
	{
		return this.serviceClass;
	}

	public String getServiceName()
	{
		String out = this.getServiceProperty(ServicePropertyName.SERVICE_NAME);
		if(out != null)
			return out.toLowerCase();
		return null;
	}

	public String getProviderName()
	{
		String out = this.getServiceProperty(ServicePropertyName.SERVICE_PROVIDER);
		if(out != null)
			return out.toLowerCase();
		return null;
	}

	/**
	 * Builds provider:service in lowercase, e.g. acme:chat; a missing part appears as the text
	 * null, because StringBuffer appends a null String that way.
	 */
	public String getCanonicalServiceName()
	{
		StringBuffer out = new StringBuffer();
		out.append(this.getProviderName());
		out.append(":");
		out.append(this.getServiceName());
		return out.toString();
	}
}
