package com.galtaren.spaces.notification;

/**
 * Indicates there was an error in serialization/de-serialization of request/response objects within a Notification
 * 
 *
 */
public class NotificationSerializationException extends Exception {

	/**
	 * The cause is kept so the original serialization error stays visible.
	 */
	public NotificationSerializationException(String message, Exception ex) {
    super(message, ex);
  }
}
