/*
 * Holds an id and namespace for a value; get returns null.
 */
package com.galtaren.spaces;

public class SpaceRef<T> {
    SpaceId id;
    Namespace namespace;
 
    public T get() {
        return null;
    }
}
