package com.galtaren.spaces;

/**
 * Exceptions of this type are raised when the spaces library fails to create a Metaspace. Check the stack trace
 * bundled in the message for the cause.
 */
public class MetaspaceCreationException extends Exception {
    /**
     * Constructs a newly allocated MetaspaceCreationException object with the specified detail message which describes
     * the reason for this exception and the exception which is the cause.
     * 
     * @param message
     * @param ex
     */
    MetaspaceCreationException(String message, Exception ex) {
        super(message, ex);
    }

}
