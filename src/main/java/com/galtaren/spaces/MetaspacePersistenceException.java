package com.galtaren.spaces;

/**
 * 
 * Exceptions of this type are raised for persistence errors of a metaspace.
 */
public class MetaspacePersistenceException extends SpacesException {

    /**
     * Creates the exception with no message and no cause.
     */
    public MetaspacePersistenceException() {
        super();

    }

    /**
     * Constructs a MetaspacePersistenceException object with the specified detail message.
     * 
     * @param message
     */
    public MetaspacePersistenceException(String message) {
        super(message);

    }

    /**
     * Constructs a MetaspacePersistenceException object with the specified detail message and the exception which is the
     * cause.
     * 
     * @param message
     * @param cause
     */
    public MetaspacePersistenceException(String message, Throwable cause) {
        super(message, cause);

    }

    /**
     * Constructs a MetaspacePersistenceException object with the exception which is the cause.
     * 
     * @param cause
     */
    public MetaspacePersistenceException(Throwable cause) {
        super(cause);

    }
}
