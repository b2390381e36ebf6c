/*
 * A future that also lets the producing side record errors against an id and namespace.
 */
package com.galtaren.spaces.concurrent;

public interface InternalFuture extends Future {

    void addException(String id, String namespace, Throwable exception);
}
