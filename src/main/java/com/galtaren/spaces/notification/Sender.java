package com.galtaren.spaces.notification;

/**
 * 
 * Defines Operations known to Notifier
 *
 */
public interface Sender {

  void close();

  boolean isEnabled();

  /**
   * Takes the object and its already serialized bytes.
   */
  void send(Object object, byte[] data);
}
