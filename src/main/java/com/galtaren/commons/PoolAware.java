/*
 * Contract for an object that is given its ObjectPool and can hand itself back to it.
 */
package com.galtaren.commons;

public interface PoolAware {
    public void returnToPool();

    public void setPoolHandler(ObjectPool handler);
}
