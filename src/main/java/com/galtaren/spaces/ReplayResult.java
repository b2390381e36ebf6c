/*
 * Declares an empty class with no state or behaviour.
 */
package com.galtaren.spaces;

public class ReplayResult {
}
