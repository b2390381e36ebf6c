/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.galtaren.spaces.serialize;

public interface UpdateViewSerializer {

}
