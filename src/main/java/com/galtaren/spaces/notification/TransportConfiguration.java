package com.galtaren.spaces.notification;

/**
 * Defines methods specific to transport configuration.  It is used as a base interface for all the supported transports
 * 
 * 
 *
 */
public interface TransportConfiguration {

  
}
