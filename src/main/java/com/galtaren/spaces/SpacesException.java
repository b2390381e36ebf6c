/*
 * Its four constructors mirror SpaceNotAvailableException but forward to RuntimeException, so
 * methods that throw it need not declare it.
 */
package com.galtaren.spaces;

/**
 * Unchecked exception raised by spaces operations.
 */
public class SpacesException extends RuntimeException {
    public SpacesException() {
        super();
    }
    
    public SpacesException(String message) {
        super(message);
    }
    
    public SpacesException(String message, Throwable exception) {
        super(message, exception);
    }
    
    public SpacesException(Throwable exception) {
        super(exception);
    }
}
