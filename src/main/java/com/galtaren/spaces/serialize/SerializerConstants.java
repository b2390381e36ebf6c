/*
 * Holds string constants shared across the serializer package.
 */
package com.galtaren.spaces.serialize;

public class SerializerConstants {
	
	public static final String PROPERTY_MAP_TOKEN="pMap";
	public static final String NULL_STR = "__NULL__";


}
