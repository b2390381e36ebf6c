/*
 * Empty interface with no constants or methods.
 */
package com.galtaren.spaces;

public interface ErrorCodes {
}
