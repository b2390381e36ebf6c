/*
 * Checked, unlike SpacesException, so methods that throw it must declare it; each constructor
 * forwards message and cause to Exception.
 */
package com.galtaren.spaces;

public class SpaceNotAvailableException extends Exception {
    public SpaceNotAvailableException () {
        super();
    }
    
    public SpaceNotAvailableException (String msg) {
        super(msg);
    }
    
    public SpaceNotAvailableException (String msg, Throwable exception) {
        super(msg, exception);
    }
    
    public SpaceNotAvailableException (Throwable exception) {
        super(exception);
    }
}
