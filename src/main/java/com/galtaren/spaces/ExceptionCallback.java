/*
 * Receives an exception together with the SpaceEntity being processed.
 */
package com.galtaren.spaces;

public interface ExceptionCallback {

    public void handleException(SpaceEntity entity, Exception ex);
}
