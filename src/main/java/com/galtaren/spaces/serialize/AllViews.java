/*
 * Marker view whose fields accompany every named view except the default.
 */
package com.galtaren.spaces.serialize;

public class AllViews implements SerializationView {

}
