package com.ericsson.research.warp.api;

/**
 * The WarpContext class is used to retrieve context information for the current thread.
 *
 */
public class WarpContext
{
    private static ThreadLocal<WarpApplication> serviceLocal = new ThreadLocal<WarpApplication>();
    
    
    /**
     * Retrieves the application associated with this thread.
     * 
     * @return the application (service) object
     */
    public static WarpApplication getApplication()
    {
        return serviceLocal.get();
    }
    
    
    /**
     * Sets the application which should be associated with this thread. 
     * 
     * @param app the application
     * 
     * @see #getApplication()
     */
    public static void setApplication(WarpApplication app)
    {
        serviceLocal.set(app);
    }
}
