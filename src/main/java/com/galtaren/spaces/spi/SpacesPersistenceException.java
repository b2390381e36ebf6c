package com.galtaren.spaces.spi;

import com.galtaren.spaces.SpacesException;

/**
 * Wraps any persistence exception thrown from a Metaspaces delegation. Also used to just
 * create persistence exceptions thrown by Metaspaces.
 */
public class SpacesPersistenceException extends SpacesException{

    /**
     * Creates a persistence exception that has a message but no wrapped cause.
     */
    public SpacesPersistenceException(String msg){
        super(msg);
    }
    
   
    
}
