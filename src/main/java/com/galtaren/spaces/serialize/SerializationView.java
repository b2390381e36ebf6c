/*
 * Marker type whose subtypes are passed as views to select which fields get serialized.
 */
package com.galtaren.spaces.serialize;

public interface SerializationView {
}
