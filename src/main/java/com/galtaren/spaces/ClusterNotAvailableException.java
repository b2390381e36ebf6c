/*
 * Exception for an unavailable cluster; its four constructors pass the message and cause straight
 * to MetaspaceException.
 */
package com.galtaren.spaces;

public class ClusterNotAvailableException extends MetaspaceException {

    public ClusterNotAvailableException() {
    }

    public ClusterNotAvailableException(String message) {
        super(message);
    }

    public ClusterNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClusterNotAvailableException(Throwable cause) {
        super(cause);
    }
}
