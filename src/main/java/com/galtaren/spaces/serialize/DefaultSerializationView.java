package com.galtaren.spaces.serialize;

/**
 * The DefaultSerializationView used for all fields of an object when either no views are declared at
 * the serialization and deserialization calls, or as fallback for no custom views per field are defined
 *
 */
public class DefaultSerializationView implements SerializationView {
}
