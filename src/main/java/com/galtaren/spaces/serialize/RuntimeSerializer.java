package com.galtaren.spaces.serialize;

/**
 * Strategy for identifying the exact serializer to use given the object type at
 * runtime
 */
public abstract class RuntimeSerializer implements Serializer {
}
