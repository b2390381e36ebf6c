package com.galtaren.spaces;

/**
 * Raised when the configuration lacks or misstates a value that is needed.
 */
public class ConfigurationException extends SpacesException {

    /**
     * Takes only a message; there is no cause to chain.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
