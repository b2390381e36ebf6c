/*
 * Helpers shared by the notification code. getDeserializedObject rebuilds a notification's payload
 * object with the serializer chosen by its data type. threadPoolShutdown stops an executor in
 * bounded wait rounds, interrupting running tasks if a round times out.
 */
package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Notification utility methods
 * 
 *
 */
public class NotificationUtil {
	
	private static final Log LOG = LogFactory.getLog(NotificationUtil.class);

  /**
   * Together with the retry count, caps the wait in threadPoolShutdown at three 5-second rounds,
   * about 15 seconds.
   */
  private static final int THREAD_POOL_AWAIT_TERMINATION_SECONDS = 5;
  private static final int THREAD_POOL_SHUTDOWN_RETRY_COUNT = 3;
 

	public static Object getDeserializedObject(Notification notification) throws NotificationSerializationException{
		try{
	        // The data type's description must match a SerializerFactory.Type constant name
	        // exactly; if it does not, valueOf throws IllegalArgumentException, which is wrapped
	        // below.
	        SerializationHandler sh =  SerializerFactory.getHandlerForType(SerializerFactory.Type.valueOf(notification.getDataType().getDescription()));
	        Class objectClass = notification.getDataObjectType();
	        // The data must be a ByteBuffer with an accessible array; array() returns the whole
	        // backing array, whatever the buffer's position and limit.
	        return sh.deserializeObject(objectClass, new ByteArrayInputStream(((ByteBuffer)notification.getData()).array()));
		}catch(Exception ex){
			// Every failure, including a ClassCastException or an unknown type, reaches the caller
			// as this checked exception.
			throw new NotificationSerializationException("Unable to cconstruct Object:"+notification.getDataObjectType(), ex);
		}
	}

  public static void threadPoolShutdown(ExecutorService threadPool) {
    if (threadPool == null) {
      return;
    }

    // Stops new submissions; tasks already queued may still run until the first wait times out.
    threadPool.shutdown();

    boolean terminated = false;
    int retryCount = THREAD_POOL_SHUTDOWN_RETRY_COUNT;
    try {
      // Example: if tasks ignore interrupts, each of the three rounds times out, shutdownNow runs
      // three times and the error below is logged after about 15 seconds.
      while (retryCount > 0) {
        if (threadPool.awaitTermination(THREAD_POOL_AWAIT_TERMINATION_SECONDS,
            TimeUnit.SECONDS) == true) {
          terminated = true;
          break;
        } else {
          // Forcefully cancel any executing tasks

          LOG.info("forcing thread pool shutdown to cancel currently executing tasks");
          // shutdownNow interrupts running tasks and drops the ones still queued; the next round
          // waits again for them to stop.
          threadPool.shutdownNow();
        }
        retryCount--;
      }

      if (terminated) {
        LOG.info("thread pool shutdown completely");
      } else {
        LOG.error("thread pool not shutdown completely");
      }
    } catch (InterruptedException e) {
      // Gives up on waiting, and keeps the interrupt for the caller; the pool may still have
      // running tasks.
      LOG.info("Interrupted while waiting for thread pool complete shutdown");
      Thread.currentThread().interrupt();
    }
  }
}
