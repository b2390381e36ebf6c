package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.MultiThreadedClaimStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.dsl.Disruptor;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps an LMAX Disruptor ring of NotificationEvent slots that are consumed by several
 * NotificationEventProcessor instances. The constructor builds one processor per concurrency unit,
 * all sharing one sequence barrier and the same event handler, then starts the disruptor on a
 * fixed pool of the same size. publish claims a slot, fills it and releases it to the processors;
 * shutdown refuses further publishes and hands each processor the last published sequence.
 */
public class Ringbuffer {
  
  private static Log log = LogFactory.getLog(Ringbuffer.class);
  
  private final int BUFFER_SIZE;
  private Disruptor<NotificationEvent> disruptor;
  /**
   * A random id for this ring, written into every notification it publishes.
   */
  private final String serverUniqueId;
  private NotificationEventProcessor< NotificationEvent>[] notificationEventProcessors;
 
  private AtomicBoolean shutDown = new AtomicBoolean(false);
  private ExecutorService executor;
  
  public Ringbuffer( NotificationEventhandler handler , int bufferSize, int concurrencyFactor) {
    serverUniqueId = UUID.randomUUID().toString();
    log.info("Initializing Ringbuffer with serverUniqueId: " + serverUniqueId);
    BUFFER_SIZE = bufferSize;
    // One thread per event processor, because the disruptor runs each processor on its own
    // executor thread.
    executor = Executors.newFixedThreadPool(concurrencyFactor); 
    
    // The multi-threaded claim strategy lets several threads call publish at once; bufferSize is
    // passed straight to the disruptor, which sets its own size rules.
    disruptor = new Disruptor< NotificationEvent>(NotificationEvent.EVENT_FACTORY, 
      executor, new MultiThreadedClaimStrategy(BUFFER_SIZE) , new BlockingWaitStrategy());
    
    RingBuffer<NotificationEvent> ringBuffer = disruptor.getRingBuffer();
    SequenceBarrier sBarrier = ringBuffer.newBarrier();
    
    notificationEventProcessors =  new NotificationEventProcessor[concurrencyFactor];
    for (int  i = 0; i < concurrencyFactor; i++) {
      NotificationEventProcessor<NotificationEvent> mProcessor =
        new NotificationEventProcessor<NotificationEvent>(  ringBuffer, sBarrier, handler, i, concurrencyFactor);
      notificationEventProcessors[i] = mProcessor; 
    }
    
    log.info("Adding: " + concurrencyFactor + " eventprocessors");
    
    // Registers every processor before start, so no slot is read before all of them are in place.
    disruptor.handleEventsWith( notificationEventProcessors);
    disruptor.start();
  }
  
  
  public void publish(Notification notification , NotificationEvent.Type type ) throws NotificationException{
    
    // Checked before a slot is claimed, so a publish after shutdown does not use up a sequence.
    if(shutDown.get() == true){
      throw new NotificationException("Notification shutdown already");
    }
    //Grab the next sequence to publish
    long sequence = this.disruptor.getRingBuffer().next(); 
    NotificationEvent event = disruptor.getRingBuffer().get(sequence);
    
    // Notifications with the same correlation id get the same hash; without one, the
    // notification's own hashCode is used.
    Object uniqueId = notification.getCorrelationId();
    int hashCode;
    
    if(uniqueId != null){
      hashCode = uniqueId.hashCode();
    }else{
      hashCode = notification.hashCode();
    }
    event.setNotification(notification);
    event.setType(type);
    event.setHashCode( Math.abs(hashCode));
    notification.setServerUniqueId(serverUniqueId);
    
    // Makes the filled slot visible to the processors; the fields above must all be set before
    // this call.
    this.disruptor.getRingBuffer().publish(sequence);
  }
  
  public String getServerUniqueId(){
    return serverUniqueId;
  }
  
  public void shutdown(){
    shutDown.set(true);
    // The cursor is the highest sequence published so far; each processor is given it as its stop
    // sequence.
    long publishedSequences = this.disruptor.getRingBuffer().getCursor();
    for( NotificationEventProcessor<NotificationEvent> current : this.notificationEventProcessors){
      current.setStopSequence( publishedSequences);
    }
    // Interrupts the processor threads right after the stop sequences are set.
    executor.shutdownNow();
  }

}
