/*
 * Per-type contract for the serializers in this package. ListSerializer passes a null FieldInfo
 * for list elements, and the number serializers then return or write a bare value. The fieldName
 * overload lets a caller name the key, which some implementations ignore.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

/**
 * Implemented to determine how to serialize and deserialize specific java
 * classes
 */
public interface Serializer {

    public void serialize(Object source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception;

    public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception;

    public Object deserialize(Parser parser, Object obj, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception;
}
