package com.galtaren.spaces;

/**
 * Thrown when Metaspace is unavailable.
 */
public class MetaspaceNotAvailableException extends SpacesException {

    /**
     * Creates the exception with no message and no cause.
     */
    public MetaspaceNotAvailableException() {
        super();
    }

    /**
     * Constructs a MetaspaceNotAvailableException object with the specified detail message.
     * 
     * @param message
     */
    public MetaspaceNotAvailableException(String message) {
        super(message);
    }

    /**
     * Constructs a MetaspaceNotAvailableException object with the specified detail message and the exception which is
     * the cause.
     * 
     * @param message
     * @param cause
     */
    public MetaspaceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a MetaspaceNotAvailableException object with the exception which is the cause.
     * 
     * @param cause
     */
    public MetaspaceNotAvailableException(Throwable cause) {
        super(cause);
    }

}
