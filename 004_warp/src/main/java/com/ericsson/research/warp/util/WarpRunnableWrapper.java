package com.ericsson.research.warp.util;

/**
 * Wraps a standard {@link Runnable} to a {@link WarpTask}
 * 
 * 
 */
class WarpRunnableWrapper extends WarpTask {
    
    private final Runnable wrapped;
    
    /**
     * Default constructor taking the {@link Runnable} to wrap
     * 
     * @param wrapped
     *            the {@link Runnable} to wrap this context around
     */
    public WarpRunnableWrapper(Runnable wrapped) {
        super();
        this.wrapped = wrapped;
    }
    
    @Override
    public void perform() {
        this.wrapped.run();
    }
    
}
