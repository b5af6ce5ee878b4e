package com.ericsson.research.warp.api.lookup;

import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.api.configuration.ServiceDescriptor;

import java.util.List;

/**
 * The service lookup API.
 * 
 */
public interface LookupService {

	/**
	 * Registers a service with the lookup service.
	 * 
	 * @param serviceDescription
	 *            Service to register.
	 */
	public void register(ServiceDescriptor serviceDescription) throws WarpException;

	/**
	 * Unregisters a service from the lookup service.
	 * 
	 * @param serviceDescription
	 *            Service to unregister.
	 */
	public void unregister(ServiceDescriptor serviceDescription) throws WarpException;

	/**
	 * Produces a list of the descriptors for the registered services of given
	 * type.
	 * 
	 * @param serviceType
	 *            Service type, for example "intelligibleproxy" or "spaces" or
	 *            "access", etc.
	 */
	public List<PublishedServiceDescriptor> descriptorsForServiceType(String serviceType)
			throws WarpException;

	/**
	 * Produces the descriptor for given service.
	 * 
	 * @param serviceType
	 *            Service type, for example "intelligibleproxy" or "spaces" or
	 *            "access", etc.
	 * @param serviceName
	 *            Service name, for example "proxy0" or "spaces2", etc.
	 * 
	 * @return Service descriptor for the designated service.
	 */
	public PublishedServiceDescriptor descriptorForService(String serviceType, String serviceName)
			throws WarpException;

	/**
	 * Produces a list of descriptors matching the given query.
	 */
	public List<PublishedServiceDescriptor> descriptorsForQuery(LSQuery query) throws WarpException;

}
