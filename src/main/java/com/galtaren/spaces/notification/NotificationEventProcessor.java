/*
 * Consumes a ring buffer on its own thread. run steps through every published sequence in order
 * but hands an event to notificationHandle only when the event's hash modulo totalCount equals
 * this processor's number, so several instances on one buffer split the events while each still
 * steps through every sequence. Progress is published through sequence, set to one below the slot
 * being claimed. halt ends the loop through the barrier's alert, while setStopSequence lets it
 * drain up to a given sequence and then exit.
 */
package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventProcessor;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.util.PaddedAtomicLong;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NotificationEventProcessor<T extends NotificationEvent> implements EventProcessor
{
    private final RingBuffer<T>         ringBuffer;
    private final SequenceBarrier       sequenceBarrier;
    private final Sequence              sequence;
    /**
     * Set by run on entry and cleared on exit or by halt; the compare-and-set in run rejects a
     * second concurrent start.
     */
    private volatile AtomicBoolean      running             = new AtomicBoolean(false);
    private volatile AtomicBoolean       stop          = new AtomicBoolean(false);
    /**
     * Private to this instance and started at the barrier's cursor, so the first claimed slot is
     * the one after whatever had been published at construction.
     */
    private final AtomicLong            workSequence;
    private AtomicLong     stopSequence = new AtomicLong();
    private static Log log = LogFactory.getLog(NotificationEventProcessor.class);
    public final EventHandler<T>            notificationHandle;
    private final int myCount;
    private final int totalCount;
    /**
     * Volatile because setStopSequence reads it from another thread to decide whether to
     * interrupt.
     */
    private volatile long nextSequence;
	/**
	 * Recorded by run so that setStopSequence can interrupt a thread blocked in waitFor.
	 */
	private Thread   thisThread;
    /**
     * Construct a {@link EventProcessor} that will automatically track the progress by updating its sequence when
     * the {@link EventHandler#onEvent(Object, long, boolean)} method returns.
     *
     * @param ringBuffer to which events are published.
     * @param sequenceBarrier on which it is waiting.
     * @param nHandle is the delegate to which events are dispatched.
     * @param myNumber: When there are multiple processors, my number will be between 0 - total count -1  
     * @param totalCount for the processors.
     *  
     */
    public NotificationEventProcessor(final RingBuffer<T> ringBuffer,
            final SequenceBarrier sequenceBarrier,
            final EventHandler<T> nHandle,
            final int            myNumber,
            final int            totalCount)
    {
        this.ringBuffer = ringBuffer;
        this.sequenceBarrier = sequenceBarrier;
        this.notificationHandle = nHandle;
        this.myCount = myNumber;
        this.totalCount = totalCount;
        // Both counters start at the cursor: for example, cursor 41 makes the first
        // incrementAndGet claim 42 and set sequence to 41.
        workSequence = new PaddedAtomicLong(sequenceBarrier.getCursor());
        this.sequence = new Sequence(sequenceBarrier.getCursor());
    }

    @Override
    public Sequence getSequence()
    {
        return sequence;
    }

    /**
     * Clearing running before alerting matters, because the AlertException handler in run exits
     * only when running is already false.
     */
    @Override
    public void halt()
    {
        running.set(false);
        sequenceBarrier.alert();
    }
    

    @Override
    public void run()
    {
        if (!running.compareAndSet(false, true))
        {
            throw new IllegalStateException("Thread is already running");
        }
        Thread.currentThread().setName("NEP-" + myCount);
        thisThread = Thread.currentThread();
        // Drops an alert left by an earlier halt so that the first waitFor does not throw at once.
        sequenceBarrier.clearAlert();
        // Starting true makes the first iteration claim a sequence.
        boolean processedSequence = true;
        nextSequence = sequence.get();
        T event = null;
        while (true)
        {
            try
            {
                // claim the next sequence and mark the previous one as done
                if (processedSequence)
                {
                    processedSequence = false;
                    nextSequence = workSequence.incrementAndGet();
                    sequence.set(nextSequence - 1L);
                }
                if(log.isDebugEnabled() && stop.get())
                {
                    log.debug("Stop flag: " + stop.get() + "stopSequence: " + 
                            stopSequence.get() + "nextSequence: " + nextSequence );
                }
                // Example: with stopSequence 10, the loop claims 11 after handling 10, sees 11 >
                // 10 and exits with sequence at 10, leaving 11 untouched.
                if (stop.get() && nextSequence > stopSequence.get())
                {
                    break;
                }
                if (log.isDebugEnabled()) log.debug("NotificationEventProcessor.run " + Thread.currentThread().getName() + " : " + nextSequence);
                // Blocks until nextSequence is published; it may throw AlertException or
                // InterruptedException, which are handled below.
                sequenceBarrier.waitFor(nextSequence);
                
                event = ringBuffer.get(nextSequence);
                if (log.isDebugEnabled()) log.debug("NotificationEventProcessor.run " + Thread.currentThread().getName() + " : " + (event.getHashCode() % totalCount) + " hashcode " + event.getHashCode() + " totalCount "+ totalCount + " mycount " + myCount);
                // only events whose hash maps to this processor are handled here
                if(Math.abs(event.getHashCode() % totalCount) != myCount)
                {
                    processedSequence = true;
                    if (log.isDebugEnabled()) log.debug("NotificationEventProcessor.skip " + Thread.currentThread().getName() + " : " + (event.getHashCode() % totalCount) + " hashcode " + event.getHashCode() + " totalCount "+ totalCount + " mycount " + myCount);
                    continue;
                }
				event.getNotification().getPerformanceMetrics().setRingBufferRetrievalTime(System.currentTimeMillis());
                notificationHandle.onEvent(event, nextSequence, true);
                processedSequence = true;
            }
            catch (final AlertException ex)
            {
            	// An alert while running is still true leaves processedSequence false, so the loop
            	// waits again on the same sequence.
            	if (!running.get())
                {
            		log.warn("NotificationEventProcessor->run   breaking off");
                    break;
                }
            }
            catch (final InterruptedException ex)
            {
                if(log.isDebugEnabled()) log.debug("Interrupted while waiting for next sequence, will continue");
                // Counted as processed, so the interrupted sequence is skipped. After
                // setStopSequence, the next claim exceeds the stop point and the loop exits.
                processedSequence = true;
                continue;
            }
            catch (Exception ex)
            {
                log.error("Error processing an Event for NotificationEventProcessor will continue",ex);
                // Handler failures are not retried: the sequence counts as done and the loop moves
                // on.
                processedSequence = true;
                continue;
            }
        }
        log.info("EventProcessor: " + Thread.currentThread().getName() + " shutting down");
        // Cleared here so that isRunning reports false and run can be started again.
        running.set(false);
    }

    public void setStopSequence(long sequence)
    {
        log.info("Received stopped sequence" + sequence + "NotificationEventProcessor");
        stopSequence.set(sequence);
        stop.set(true);
        // Before run has started there is no thread to interrupt; run then sees the stop flag at
        // its first check.
        if (nextSequence > sequence && thisThread != null)
        {
        	thisThread.interrupt();
		}
    }
    
    public boolean isRunning()
    {
    	return running.get();
    }
}
