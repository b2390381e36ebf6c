/*
 * Checked exception for serialization failures, built from a message or by wrapping another
 * exception.
 */
package com.galtaren.spaces.serialize;

public class SerializationException extends Exception {

    public SerializationException(Exception ex) {
        super(ex);
    }

    public SerializationException(String message) {
        super(message);
    }

}
