/*
 * Contract for lending out objects of type T and taking them back.
 */
package com.galtaren.commons;

public interface ObjectPool<T> {
    public T borrowObject();

    public void returnObject(T obj);
}
