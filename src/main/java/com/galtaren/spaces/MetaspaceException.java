package com.galtaren.spaces;

/**
 * Exceptions of this type are raised for any error during handling of metaspace.
 */
public class MetaspaceException extends SpacesException {
    /**
     * Constructs a MetaspaceException object with a null detail message.
     */
    public MetaspaceException() {
        super();

    }

    /**
     * Constructs a MetaspaceException object with the specified detail message.
     * 
     * @param message
     */
    public MetaspaceException(String message) {
        super(message);

    }

    /**
     * Constructs a MetaspaceException object with the specified detail message and the exception which is the cause.
     * 
     * @param message
     * @param cause
     */
    public MetaspaceException(String message, Throwable cause) {
        super(message, cause);

    }

    /**
     * Constructs a MetaspaceException object with the exception which is the cause.
     * 
     * @param cause
     */
    public MetaspaceException(Throwable cause) {
        super(cause);

    }
}
