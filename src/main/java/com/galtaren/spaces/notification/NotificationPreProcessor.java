package com.galtaren.spaces.notification;

//User defines the implementation of this interface
public interface NotificationPreProcessor {

    /**
     * Must fill in the notification's complete object. IOException or RuntimeException causes
     * repeated retries on the calling thread.
     */
    public void preProcess(Notification notification);

}
