package com.galtaren.spaces;

/**
 * An Exception class which is thrown when metaspace is not found.
 */
public class MetaspaceNotFoundException extends SpacesException {
    /**
     * Only a message form exists; there is no cause.
     */
    public MetaspaceNotFoundException(String message) {
        super(message);
    }

}
