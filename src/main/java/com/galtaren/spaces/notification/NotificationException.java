/*
 * Checked exception carrying only a message; its package-private constructor limits creation to
 * this package.
 */
package com.galtaren.spaces.notification;

public class NotificationException extends Exception {
	
	NotificationException(String message){
		super(message);
		
	}

}
