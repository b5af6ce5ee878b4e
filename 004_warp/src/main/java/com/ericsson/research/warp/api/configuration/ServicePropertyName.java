/*
 * Fixed set of property keys for ServiceDescriptor, each wrapping the string under which that
 * property is stored. Descriptors look properties up by toString, so a constant and its plain
 * string, such as SERVICE_NAME and service-name, reach the same entry.
 */
package com.ericsson.research.warp.api.configuration;

/**
 * A simple enumerator-style class implemented through constants.
 *
 */
public class ServicePropertyName
{
	/**
	 * These strings must stay distinct, because two constants sharing one string would read and
	 * write the same descriptor entry.
	 */
	public static final ServicePropertyName	SERVICE_CLASS			= new ServicePropertyName("service-class");
	public static final ServicePropertyName	SERVICE_PROVIDER		= new ServicePropertyName("service-provider");
	public static final ServicePropertyName	SERVICE_NAME			= new ServicePropertyName("service-name");
	public static final ServicePropertyName	SERVICE_URI				= new ServicePropertyName("service-uri");
	public static final ServicePropertyName	SERVICE_WS_URI			= new ServicePropertyName("service-ws-uri");
	public static final ServicePropertyName	SERVICE_DOMAIN			= new ServicePropertyName("service-domain");
	public static final ServicePropertyName	LOOKUP_SERVICE_URI		= new ServicePropertyName("lookup-service-uri");
	public static final ServicePropertyName WADL_URI				= new ServicePropertyName("wadl-uri");
	public static final ServicePropertyName	LOG_OUTPUT_LEVEL		= new ServicePropertyName("log-output-level");
	public static final ServicePropertyName	SERVICE_TYPE			= new ServicePropertyName("service-type");
	public static final ServicePropertyName	LOOKUP_CLASS			= new ServicePropertyName("lookup-class");
	public static final ServicePropertyName	MESSAGING_CLASS			= new ServicePropertyName("messaging-class");
	public static final ServicePropertyName SESSION_CLASS			= new ServicePropertyName("session-class");
	public static final ServicePropertyName RESOURCE_CLASS			= new ServicePropertyName("resource-class");
	public static final ServicePropertyName LOGGER_CLASS			= new ServicePropertyName("logger-class");
	public static final ServicePropertyName AUTHENTICATION_TYPE		= new ServicePropertyName("authentication-type");
	public static final ServicePropertyName CONTEXT_PATH            = new ServicePropertyName("context-path");
	public static final ServicePropertyName WARP_REQUEST_TIMEOUT	= new ServicePropertyName("warp-request-timeout");

	private String							name;

	/**
	 * Private, so no keys can be created beyond the constants above.
	 */
	private ServicePropertyName(String name)
	{
		this.name = name;
	}

	/**
	 * The returned name is the actual property key, so changing a string here stops lookups from
	 * finding properties stored under the old one.
	 */
	public String toString()
	{
		return this.name;
	}

}
