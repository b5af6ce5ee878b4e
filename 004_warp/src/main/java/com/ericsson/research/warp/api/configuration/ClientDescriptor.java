/*
 * Describes a client service whose base URI sits beneath the base URI of the WarpApplication given
 * through setCore.
 */
package com.ericsson.research.warp.api.configuration;

import com.ericsson.research.warp.api.WarpApplication;
import com.ericsson.research.warp.api.WarpURI;

public class ClientDescriptor extends ServiceDescriptor
{
    private static final long serialVersionUID = 1L;
    
    private WarpApplication   core;

    public ClientDescriptor(String serviceClass, String providerName, String serviceName, String serviceURI, String lookupServiceURI, String[][] defaultConfigurationExtensions) {
        super(serviceClass, providerName, serviceName, serviceURI, lookupServiceURI, defaultConfigurationExtensions);
    }

    public void setCore(WarpApplication core)
    {
        this.core = core;
    }
    
    public WarpURI getBaseURI() {
        if(core == null || core.descriptor == null)
            return null;
        WarpURI coreBase = core.descriptor.getBaseURI();
        if(coreBase != null)
            return coreBase.appendResource(this.getServiceProperty(ServicePropertyName.SERVICE_NAME));
        return coreBase;
    }

    
}
