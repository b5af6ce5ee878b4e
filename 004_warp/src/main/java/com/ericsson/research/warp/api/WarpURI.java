package com.ericsson.research.warp.api;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The {@link WarpURI} class represents a valid Warp URI. It is used
 * by Warp services to locate resources on remote services. 
 * 
 *
 */
public class WarpURI implements Serializable
{
	private static final long		serialVersionUID		= 1L;
	private static final String		INVALID_WARP_URI		= "Invalid Warp URI: ";
	
	/**
	 * We cache the resolved URIs to avoid the parsing and type overhead cost.
	 */
	private static MChildUriCache	uriCache				= new MChildUriCache(128);
	
	/**
	 * The provider identifying the namespace of the service.
	 */
	private final String			provider;
	
	/**
	 * The name of the service on the provider's server.
	 */
	private final String			service;
	
	/**
	 * The resource is the path to the resource on the service.
	 */
	private final String			resource;

	/**
	 * A raw string of parameters. This string is always starting after
	 * a question mark, as in {@code http://www.example.com/some/path?param1=value1&another=value2}.
	 * 
	 * A parameter is typically only seen when a {@link WarpURI} is obtained from a remote service.
	 * A service can use parameters as it wishes.
	 * 
	 */
	private final String			params;
	
	/**
	 * Sets of child URIs are cached on a resource basis in this cache.
	 */
	private MChildUriCache resourceChildCache = null;
	
	/**
	 * A cached normalized version of the URI, to avoid unneeded processing.
	 */
	private String					normalisedString;
	
	/**
	 * The parameters of the URI, parsed from the params string.
	 */
	private Map						parameters;
	
	private WarpURI(String provider, String service, String resource, String params)
	{
		this.provider = provider;
		this.service = service;
		this.resource = resource;
		this.params = params;
	}
	
	/**
	 * Returns the service provider name. The service provider name has the same
	 * rights as a hostname and must contain only pure ASCII characters, as well
	 * as numbers and the dash. A dot may also be used to indicate http-like 
	 * provider names.
	 * 
	 * @return the name of the service provider.
	 */
	public String getProvider()
	{
		return this.provider;
	}
	
	/**
	 * Creates a new {@link WarpURI} object based on this one,
	 * but with a replaced Provider ID.
	 * 
	 * @param provider the supplied provider name.
	 * 
	 * @return the new {@link WarpURI} object.
	 */
	public WarpURI setProvider(String provider)
	{
		return create(processProvider(provider), this.service, this.resource, this.params);
	}
	
	/**
	 * Checks to see if a name is valid based on the rules above.
	 * 
	 * @param name the name to check.
	 * 
	 * @return true if the supplied service name is properly formed.
	 */
	public static boolean properName(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if ((c >= '0' && c <= '9')	||	// digits are OK
				(c >= 'a' && c <= 'z')	||	// lowercase characters are OK
				(c >= 'A' && c <= 'Z')	|| 	// uppercase characters are OK (though unlikely)
				(c == '-')				|| 	// dashes are OK
				(c == '_')				|| 	// underscores are OK
				(c == '.'))					// dots are OK (as this can be used to create http-like structures)
				continue;
			else
				return false;
		}
		return true;
	}
	
	private String processProvider(String provider)
	{
		if (!properName(provider))
			throw new IllegalArgumentException("Invalid provider name: [" + provider + "]");
		return provider.toLowerCase();
	}
	
	/**
	 * Returns the Warp service name. Service names 
	 * are unique per provider and must contain only pure ASCII characters, as well
	 * as numbers and the dash.
	 * 
	 * @return the name of the service.
	 */
	public String getService()
	{
		return this.service;
	}
	
	/**
	 * Creates a new {@link WarpURI} object based on this one,
	 * but with a replaced Service name.
	 * 
	 * @param service the supplied service name.
	 * 
	 * @return the new {@link WarpURI} object.
	 */
	public WarpURI setService(String service)
	{
		return create(this.provider, processService(service), this.resource, this.params);
	}
	
	private String processService(String service)
	{
		if (!properName(service))
			throw new IllegalArgumentException("Invalid service name: [" + service + "]");
		return service.toLowerCase();
	}
	
	/**
	 * Returns the path to the resource. The resource
	 * must be normalized, i.e. it must begin with a slash,
	 * it must not end with a slash, and '..' is not allowed.
	 * 
	 * @return the path to the current resource.
	 */
	public String getResource()
	{
		return this.resource;
	}
	
	/**
	 * Returns a String containing the (unprocessed) parameters of the URI, without the leading question mark.
	 * 
	 * @return a String containing the (unprocessed) parameters;
	 * 		   {@code null} if nonexistent.
	 */
	public String getParameterString()
	{
		return this.params;
	}
	
	/**
	 * Returns a map containing the parameters of the URI. The parameters in the
	 * associated string are lazily converted into a map, to avoid unnecessary 
	 * overhead in probably one of the most common uses of this class - finding
	 * the name of an object.
	 * 
	 * If the parameter string syntax is incorrectly formatted, then the parameter map
	 * will be incomplete. Specifically, it is assumed that any single token following
	 * after a '&' separator is a key; if no '=' separator is found, that token is mapped
	 * to an empty string.
	 * 
	 * @return the map of parameters.
	 */
	public Map getParameters()
	{
		if (this.parameters == null && this.params != null)
		{
			this.parameters = new Hashtable();

			StringTokenizer st = new StringTokenizer(this.params, "&");
			while (st.hasMoreElements())
			{
				StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
				if (st2.hasMoreTokens())
					this.parameters.put(st2.nextToken(), st2.hasMoreTokens() ? st2.nextToken() : "");
			}
		}
		
		return this.parameters;
	}
	
	/**
	 * Creates a new {@link WarpURI} object based on this one,
	 * but with a replaced Resource name.
	 * 
	 * @param resource the supplied resource path.
	 * 
	 * @return the new {@link WarpURI} object.
	 */
	public WarpURI setResource(String resource)
	{
		if(resourceChildCache == null) {
			// Create the resource child cache for this URI lazily.
			this.resourceChildCache = new MChildUriCache(1);
		}

		WarpURI uri = this.resourceChildCache.get(resource);
		if(uri == null) {
			uri = create(this.provider, this.service, processResource(resource), this.params);
			this.resourceChildCache.put(resource, uri);
		}
		return uri;
	}
	
	private static String processResource(String resource)
	{
		if (resource == null)
			resource = "/";
		if (resource.indexOf("..") > -1)
		{
			// If there are two dots after each other, normalize.
			StringTokenizer st = new StringTokenizer(resource, "/", true);
			ArrayList pathParts = new ArrayList(st.countTokens() >> 2); // assume there are 1/4 paths there... expected to be very few anyway.  
			boolean slash = false;
			while(st.hasMoreElements()) {
				String part = st.nextToken();
				if("/".equals(part)) {
					if (slash) {
						pathParts.add("");
					}
					slash = true;
				}else {
					slash = false;
					if("..".equals(part)) {
						if(pathParts.size() > 0)
							pathParts.remove(pathParts.size()-1);
						// Otherwise the '..' directive is ignored.
					}else {
						pathParts.add(part);
					}
				}
			}
			
			StringBuffer sb = new StringBuffer(resource.length());
			for (Iterator it = pathParts.iterator(); it.hasNext();)
			{
				String part = (String)it.next();
				if (part != null)
				{
					sb.append("/");
					sb.append(part);
				}
			}
			if (sb.length() == 0)
				sb.append("/");
			resource = sb.toString();
		}else {
			// Just append a slash at the beginning if needed and remove it at the end as well
			if (resource.length() == 0 || resource.charAt(0) != '/')
				resource = "/" + resource;
			if (resource.length() > 1 && resource.charAt(resource.length()-1) == '/')
				resource = resource.substring(0, resource.length()-1);
		}
		return resource;
	}
	
	public boolean matchesProviderAndService(WarpURI uri)
	{
		return ((this.provider == null && uri.getProvider() == null) || (this.provider != null && this.provider.equals(uri.getProvider())))
		 	&& ((this.service == null && uri.getService() == null) || (this.service != null && this.service.equals(uri.getService())));
	}
	
	public int hashCode()
	{
		return this.toString().hashCode();
	}
	
	public boolean equals(Object o)
	{
		WarpURI u = null;
		
		if (o instanceof WarpURI)
			u = (WarpURI)o;
		else if (o instanceof String)
			try
			{
				u = WarpURI.create((String)o);
			}
			catch (Throwable t)
			{
				return false;
			}
		else
			return false;
		
		return matchesProviderAndService(u)
		&& ((this.resource == null && u.getResource() == null) || (this.resource != null && this.resource.equals(u.getResource())))
		&& ((this.params == null && u.getParameterString() == null) || (this.params != null && this.params.equals(u.getParameterString())));
	}
	
	public String toString()
	{
		if (this.normalisedString == null)
		{
			StringBuffer b = new StringBuffer("warp://");
			b.append(this.getProvider());
			b.append(":");
			b.append(this.getService());
			b.append(this.getResource());
			if (this.params != null)
			{
				b.append("?");
				b.append(this.getParameterString());
			}
			this.normalisedString = b.toString(); 
		}
		return this.normalisedString;
	}
	
	/**
	 * Returns whether or not this {@link WarpURI} represents a sub-resource
	 * of the supplied {@link WarpURI}.
	 * 
	 * @param parent the possible parent resource.
	 * @return true if this {@link WarpURI} is a sub-resource of the supplied {@link WarpURI}.
	 */
	public boolean isSubResourceOf(WarpURI parent)
	{
		// we need the same provider and service...
		return matchesProviderAndService(parent)
		// ..the resource of this resource must be at least as long as the parent's...
		&& (this.getResource().length() >= parent.getResource().length())
		// ..and it must start with the parent's resource...
		&& (this.getResource().startsWith(parent.getResource()))
		// ..ending at a path separator boundary.
		&& (this.getResource().length() == parent.getResource().length()
			|| parent.getResource().endsWith("/")
			|| this.getResource().charAt(parent.getResource().length()) == '/');
	}
	
	public WarpURI appendResource(String path)
	{
		if (path == null || path.length() == 0)
			return this;
		
		boolean addslash = true;
		if (this.resource.length() != 0)
			if (this.resource.charAt(this.resource.length()-1) == '/')
				addslash = false;
		if (path.charAt(0) == '/')
			if (!addslash)
				path = path.substring(1);
			else
				addslash = false;
		if (addslash)
			return this.setResource(this.getResource() + '/' + path);
		else
			return this.setResource(this.getResource() + path);
	}
	/**
	 * Creates a new {@link WarpURI} object based the supplied String.
	 * @param uriString the String containing the URI.
	 * Multiple calls to this method with the same string will return a cached copy.
	 * @return the new {@link WarpURI} object.
	 */
	public static WarpURI create(String uriString)
	{
		WarpURI uri = uriCache.get(uriString);
		if (uri == null) {
			if (uriString == null)
				throw new IllegalArgumentException("URI cannot be null");
			if (!uriString.startsWith("warp://"))
				uriString = "warp://" + uriString;
			
			URI uuri = null;
			try
			{
				uuri = new URI(uriString);
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException(INVALID_WARP_URI + uriString + " (" + e.getMessage() + ")");
			}
			String authority = uuri.getRawAuthority();
			if (authority == null)
				throw new IllegalArgumentException(INVALID_WARP_URI + uriString);
			
			StringTokenizer st = new StringTokenizer(authority, ":?", true);
			try
			{
				String provider = st.nextToken();
				String uriType = st.nextToken();
				String service = st.nextToken();
				if (st.hasMoreTokens())
					throw new IllegalArgumentException(INVALID_WARP_URI + uriString);
				
				String resourcePath = uuri.getPath();
				String params = uuri.getRawQuery();
				
				if (!":".equals(uriType))
					throw new IllegalArgumentException(INVALID_WARP_URI + "[" + uriString + "] has unsupported type");
			
				uri = new WarpURI(provider.toLowerCase(), service.toLowerCase(), processResource(resourcePath), params);
			}
			catch (NoSuchElementException e)
			{
				throw new IllegalArgumentException(INVALID_WARP_URI + uriString);
			}

			uriCache.put(uriString, uri);
		}
		
		return uri;
	}
	
	public static WarpURI create(String provider, String service, String resource, String params)
	{
		if (resource == null || resource.length() == 0)
		{
			resource = "/"; 
		}
		else if (resource.charAt(0) != '/')
			resource = "/" + resource;
				
		return new WarpURI(provider.toLowerCase(), service.toLowerCase(), resource, params);
	}
}
