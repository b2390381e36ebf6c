/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.galtaren.spaces;

public class RolloverStrategy {
}
