package com.galtaren.spaces;

/**
 * An Exception class which is thrown when metaspace fields validation is failed. Please check the message bundled in
 * this message for the cause and preventive/corrective measures that can be taken.
 */
public class MetaspaceFieldValidationException extends Exception {
    public MetaspaceFieldValidationException(String message) {
        super(message);
    }

}
