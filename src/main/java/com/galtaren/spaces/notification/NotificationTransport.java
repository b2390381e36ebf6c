package com.galtaren.spaces.notification;

/**
 * Interface for the dispatcher of notifications.
 * 
 *
 */
public interface NotificationTransport {

  public enum CommunicationType {
      JMS,
      MULTICAST,
      RABBITMQ
  }

  /**
   * Receives the ring buffer used to publish incoming notifications; NotificationManager calls
   * this last, after building the buffer.
   */
  public void start(Configuration configuration, Ringbuffer ringbuffer);
  
  public void sendNotification(Notification notification) throws Exception;
  
  public void close();
  
  public Sender getSender();
  public Receiver getReceiver();
  
  //call after the  start method call. Will be invoked by
  // notification manager.
  public void setUpReceiver();

  // Even if sending channel is still required, receiving channel is not and can be closed
  public void freeResources();

  public void shutdown();

}
