/*
 * Makes new objects for a pool and recycles each one as ArrayListObjectPool takes it back.
 */
package com.galtaren.commons;

public interface PoolFactory<T> {
    T make();

    void recycle(T o);
}
