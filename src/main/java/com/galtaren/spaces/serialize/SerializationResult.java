/*
 * Wraps one result value of type T, which is set in the constructor and returned unchanged by
 * getData.
 */
package com.galtaren.spaces.serialize;

import java.nio.ByteBuffer;

public class SerializationResult<T> {

    private T resultObject;

    public SerializationResult(T obj) {
        resultObject = obj;
    }

    public T getData() {
        return resultObject;
    }

    public void write(ByteBuffer buff) {
    }
}
