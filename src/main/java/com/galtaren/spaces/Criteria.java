/*
 * Supplies an untyped query object for entities of type T.
 */
package com.galtaren.spaces;

public interface Criteria<T> {
    public Object getQueryObject();
}
