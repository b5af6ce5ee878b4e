package com.ericsson.research.warp.api.configuration;

/**
 * The service descriptor storage interface implements the basic actions required to
 * store service descriptors.
 * 
 *
 */
public interface ServiceDescriptorStorage
{
	public void storeServiceDescriptor(ServiceDescriptor sd);
	
	public void unstoreServiceDescriptor(ServiceDescriptor sd);

	public ServiceDescriptor getServiceDescriptor(String serviceName);
	
	public ServiceDescriptor getServiceDescriptor(String providerName, String serviceName);
}
