/*
 * Callback that receives a single Notification to act on.
 */
package com.galtaren.spaces.notification;

public interface NotificationHandler {
	
	public void handle(Notification notification);
}
