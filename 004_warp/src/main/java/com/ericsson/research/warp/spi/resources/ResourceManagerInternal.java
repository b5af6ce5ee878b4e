/*
 * Exposes the root resource the dispatcher starts matching from.
 */
package com.ericsson.research.warp.spi.resources;

public interface ResourceManagerInternal
{
    public ResourceInternal getRoot();
}
