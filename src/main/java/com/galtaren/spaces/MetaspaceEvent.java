/*
 * Declares no fields or methods, so an instance carries no state.
 */
package com.galtaren.spaces;

public class MetaspaceEvent {
}
