/*
 * Checked exception that keeps both a message and the underlying cause.
 */
package com.galtaren.spaces.spi;

public class NoIDFoundException extends Exception {

    public NoIDFoundException(String msg, Exception e) {
        super(msg, e);
    }


}
