package com.ericsson.research.warp.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Generates heavyweight locks which are transient. Locks to store are current states are only kept in memory as long as some code needs
 * them (and holds a reference to them).
 * 
 * 
 * Needs more thought and review.
 * 
 * @param <T>
 *            The type of object to use the lock for
 */
public class TransientLockFactory<T> {
    protected HashMap<T, WeakLock> locks = new HashMap<T, WeakLock>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    
    /**
     * Gets a lock for the given value object. Turns out to be an object with weak reference.
     * 
     * @param val
     *            the value which will be locked on
     * @return a lock for the supplied value
     */
    public Object getLock(T val) {
        WeakLock lock;
        synchronized (this.locks) {
            lock = this.locks.get(val);
        }
        Object rv = null;
        if (lock != null) rv = lock.get();
        
        if (rv == null) {
            synchronized (this.locks) {
                expungeStaleLocks();
                lock = this.locks.get(val);
                if (lock != null) rv = lock.get();
                
                if (rv == null) {
                    rv = new Object();
                    lock = new WeakLock(rv, val);
                    this.locks.put(val, lock);
                }
            }
        }
        return rv;
    }
    
    @SuppressWarnings ( { "unchecked" })
    private void expungeStaleLocks() {
        Reference<? extends Object> ref;
        while ((ref = this.queue.poll()) != null) {
            freeStaleLock((WeakLock) ref);
        }
    }
    
    /** Removes the lock only while it is still the one stored for its key, not a newer one. */
    private void freeStaleLock(WeakLock lock) {
        synchronized (this.locks) {
            if (this.locks.get(lock.key) == lock) this.locks.remove(lock.key);
        }
    }
    
    /**
     * Removes the lock from the {@link TransientLockFactory}
     * 
     * @param id
     *            the id of the lock to remove
     */
    @SuppressWarnings ( { "javadoc" })
    public void freeLock(T id) {
        synchronized (this.locks) {
            this.locks.remove(id);
        }
    }
    
    class WeakLock extends WeakReference<Object> {
        protected final T key;
        
        /**
         * Construct a weak lock with the supplied object
         * 
         * @param lock
         *            the lock to use as a weak lock
         * @param key
         *            the value to use for lock
         */
        @SuppressWarnings ( { "synthetic-access" })
        public WeakLock(Object lock, T key) {
            super(lock, TransientLockFactory.this.queue);
            this.key = key;
        }
        
        @SuppressWarnings ( { "synthetic-access" })
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            TransientLockFactory.this.freeStaleLock(this);
        }
    }
}
