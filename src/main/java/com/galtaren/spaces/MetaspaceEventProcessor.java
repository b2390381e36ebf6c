/*
 * Consumes a ring buffer one sequence at a time on the thread that calls run, passing each event
 * to an EventHandler and then resetting its slot. Other threads steer the loop through flags: halt
 * alerts the barrier, setStopSequence ends the loop after a given sequence, setSuspendeSequence
 * parks it after one until clearSuspended, and reInitializeConnections requests a connection
 * rebuild. Both sequence setters interrupt the thread when its claim is already past the requested
 * point. Per-event timings are stamped on the event and, when publishing is on, logged and handed
 * to the metrics manager.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.metrics.SpacesMetricsManager;
import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.EventProcessor;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.util.PaddedAtomicLong;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Metaspace specific event processor
 * 
 * @param <T>
 */
public class MetaspaceEventProcessor<T extends SpaceValueEvent> implements EventProcessor {

    private final RingBuffer<T> ringBuffer;
    private final SequenceBarrier sequenceBarrier;
    private final Sequence sequence;
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    private volatile AtomicBoolean stop = new AtomicBoolean(false);
    private volatile AtomicBoolean suspended = new AtomicBoolean(false);
    private volatile AtomicBoolean first = new AtomicBoolean(false);
    private volatile AtomicBoolean reInitConnection = new AtomicBoolean(false);
    private final AtomicLong workSequence;
    private AtomicLong stopSequence = new AtomicLong();
    private AtomicLong suspendedSequence = new AtomicLong();
    private static Log logger = LogFactory.getLog(MetaspaceEventProcessor.class);
    private static final String METRICS_CATEGORY = "com.galtaren.metrics";
    private static final Log metricsLog = LogFactory.getLog(METRICS_CATEGORY);

    public final EventHandler<T> mHandle;
    private final int myCount;
    private final int totalCount;
    private String metaspaceName;
    private final Boolean publishMetrics;
    /**
     * Volatile because setStopSequence and setSuspendeSequence read it from other threads to
     * decide whether to interrupt the processor.
     */
    private volatile long nextSequence;
    private Thread thisThread;
    public FlowController fc;

    /**
     * Milliseconds slept before each wait, shared by all instances and applied only while debug
     * logging is enabled; 0 disables it.
     */
    static long processingDelay = 0;

    public MetaspaceEventProcessor(final RingBuffer<T> ringBuffer, final SequenceBarrier sequenceBarrier,
            final EventHandler<T> mHandle, int myNumber, int totalCount, Boolean publishMetrics, String metaspaceName) {
        this.ringBuffer = ringBuffer;
        this.sequenceBarrier = sequenceBarrier;
        this.mHandle = mHandle;
        this.myCount = myNumber;
        this.totalCount = totalCount;

        this.workSequence = new PaddedAtomicLong(sequenceBarrier.getCursor());
        this.sequence = new Sequence(sequenceBarrier.getCursor());
        this.publishMetrics = publishMetrics;
        this.metaspaceName = metaspaceName;
    }

    public Sequence getSequence() {
        return sequence;
    }

    public void halt() {
        // running is cleared before the alert so that the AlertException handler in run already
        // sees false and leaves the loop instead of waiting again.
        running.set(false);

        sequenceBarrier.alert();
    }

    public void run() {
        // Only one thread may drive an instance at a time; a second concurrent call fails here
        // without touching the loop state.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Thread is already running");
        }

        // Example: metaspace orders with myNumber 3 names the thread MSEP-or-3.
        String threadName = getThreadName() + myCount;
        Thread.currentThread().setName(threadName);
        thisThread = Thread.currentThread();
        logger.info("Starting thread " + threadName);
        // A leftover alert from an earlier halt would otherwise end this run at its first wait.
        sequenceBarrier.clearAlert();
        // when set, the next sequence is claimed at the top of the loop
        boolean processedSequence = true;
        nextSequence = sequence.get();
        T event = null;
        while (true) {

            try {
                if (processedSequence) {
                    processedSequence = false;
                    nextSequence = workSequence.incrementAndGet();
                    // sequence trails the claim by one and is advanced only here, after the
                    // previous event was handled and its slot reset at the bottom of the loop; a
                    // claim of 11 publishes 10.
                    sequence.set(nextSequence - 1);
                }
                if (logger.isDebugEnabled() && stop.get()) {
                    logger.debug("Stop flag: " + stop.get() + "stopSequence: " + stopSequence.get() + "nextSequence: "
                            + nextSequence);
                }

                if (suspended.get()) {

                    // With suspendedSequence 20, events through 20 are handled and the claim of 21
                    // parks the thread, polling each second until clearSuspended or a halt;
                    // isRunning reports false while parked.
                    if (nextSequence > suspendedSequence.get()) {
                        running.set(false);
                        // A halt while suspended ends the wait, and the processor then stops.
                        while (suspended.get() == true && !sequenceBarrier.isAlerted()) {
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Still is suspended state,suspendedSequence: " + suspendedSequence.get()
                                            + " nextSequence: " + nextSequence + " will sleep again");

                                }
                                Thread.sleep(1000);

                            }
                            catch (Exception ex) {
                                // An interrupt during the sleep is only logged, so the wait
                                // resumes until the suspension ends or the barrier is alerted.
                                logger.error("MetaspaceEventProcessor.run thread interrupted while in suspended state");
                            }

                        }
                        // After a halt the barrier stays alerted, so the following waitFor throws
                        // and the AlertException handler exits with running false.
                        running.set(!sequenceBarrier.isAlerted());
                    }

                }
                if (stop.get()) {

                    // With stopSequence 15 the event 15 is still handled; the loop ends when 16 is
                    // claimed, before waiting for it.
                    if (nextSequence > stopSequence.get()) {
                        break;
                    }

                }
                if (logger.isDebugEnabled()) {
                    try {
                        if (processingDelay > 0) {
                            logger.debug("MetaspaceEventProcessor adding processingDelay of: " + processingDelay);
                            Thread.sleep(processingDelay);
                        }
                    }
                    catch (InterruptedException intException) {
                        logger.debug("Thread interrupted while sleeping in debug", intException);
                    }

                    logger.debug("MetaspaceEventProcessor.run trying " + Thread.currentThread().getName() + " : "
                            + nextSequence);
                }

                // Blocks until nextSequence has been published; a halt surfaces here as
                // AlertException, and an interrupt as InterruptedException when the wait strategy
                // reacts to it.
                sequenceBarrier.waitFor(nextSequence);
                event = ringBuffer.get(nextSequence);

                event.getSpaceEventTimes().setBufferRetrievalTime(System.currentTimeMillis());
                // The rebuild requested through reInitializeConnections runs on this thread, only
                // once the next event arrives, and a new request is started on the rebuilt
                // connections before that event is handled.
                if (reInitConnection.get() == true) {
                    mHandle.reInitializeConnectionsforMyThread();
                    reInitConnection.set(false);
                    mHandle.requestStart();
                }
                event.getSpaceEventTimes().setHandleStartTime(System.currentTimeMillis());
                if (fc != null) {
                    fc.setCurrentIndex(nextSequence);
                }

                try {
                    // endOfBatch is always true, so each event is handled as a batch of one; a
                    // handler exception is logged and the sequence still counts as processed.
                    mHandle.onEvent(event, nextSequence, true);
                }
                catch (Exception ex) {
                    logger.error("Error processing an event, will not proceed forward.", ex);
                }
                event.getSpaceEventTimes().setHandleEndTime(System.currentTimeMillis());
                event.getSpaceEventTimes().setEndTime(System.currentTimeMillis());
                processedSequence = true;
            }
            catch (final AlertException ex) {

                // An alert while running is still true does not end the loop; the same sequence is
                // waited for again.
                if (!running.get()) {
                    logger.warn("MetaspaceEventProcessor->run   breaking off");
                    break;
                }
            }
            catch (InterruptedException ex) {
                logger.warn("Thread for metaspace: " + metaspaceName + " interrupted, was suspended set: "
                        + suspended.get() + " will continue ");
                // While suspended the claim is kept, so the next pass reaches the suspend check
                // with the same sequence; otherwise the sequence is counted as done and the next
                // one is claimed.
                if (suspended.get()) {
                    logger.warn(" Not updating processedSequence, current value of nextSequence: " + nextSequence);
                }
                else {
                    processedSequence = true;
                }
            }
            catch (Exception ex) {
                logger.error(Thread.currentThread().getName() + " Error processing an Event for metaspace: "
                        + metaspaceName + " will continue", ex);
                processedSequence = true;
            }
            // event is cleared once its slot is reset, so an exception before the next retrieval
            // does not log or reset a slot that a producer may already reuse. The slot is reset
            // whether or not metrics are published, so that a slot whose save failed does not keep
            // its error flag.
            if (event != null) {
                if (publishMetrics) {
                    metricsLog.info("MSP Name=" + threadName + ", cId=" + event.getCorrelationId()
                            + event.getSpaceEventTimes().toString());
                    SpacesMetricsManager.getInstance().handle(event);
                }
                event.reset();
                event = null;
            }
        }
        logger.info(metaspaceName + " EventProcessor: " + Thread.currentThread().getName() + " shutting down");
        // Reached only through a break, so requestDone runs once per run call, on the processor
        // thread, after the last handled event.
        running.set(false);
        try {
            mHandle.requestDone();
        }
        catch (Exception ex) {
            logger.warn("Unable to close the request", ex);
        }
    }

    /**
     * Sets the sequence number after which this processor stops. If the processor thread is already past that
     * sequence, it is interrupted.
     * 
     * @param sequence
     */
    public void setStopSequence(long sequence) {
        logger.info("Received stop sequence" + sequence + "for metaspace: " + metaspaceName);
        stopSequence.set(sequence);
        stop.set(true);
        // The processor may be blocked in waitFor beyond the stop point, so it is interrupted to
        // reach the stop check.
        // Before run has started there is no thread to interrupt; run then sees the stop flag
        // at its first check.
        if (nextSequence > sequence && thisThread != null) {

            thisThread.interrupt();

        }

    }

    public boolean isRunning() {
        return running.get();
    }

    void reInitializeConnections() {
        reInitConnection.set(true);

    }

    public void setSuspended(boolean suspend) {

        // Setting true without setSuspendeSequence reuses the stored sequence; after
        // clearSuspended it is -1, so any non-negative claim parks the processor at its next
        // check.
        suspended.set(suspend);
    }

    public void setSuspendeSequence(long sequence) {
        logger.info("Received suspend sequence" + sequence + "for metaspace: " + metaspaceName);
        suspendedSequence.set(sequence);
        suspended.set(true);
        // A thread whose claim is already beyond the suspend point is interrupted; the
        // InterruptedException branch in run then keeps its claim and parks it.
        if (nextSequence > sequence) {
            logger.info("Interrupting thread because of condition");
            thisThread.interrupt();

        }

    }

    public void clearSuspended() {
        logger.info("Clearing suspended state for metaspace: " + metaspaceName + " suspend sequence was:"
                + suspendedSequence.get() + "nextSequence" + nextSequence);
        suspended.set(false);
        // -1 marks no suspend point; clearing suspended first is what releases a parked thread.
        suspendedSequence.set(-1);

    }

    private String getThreadName() {
        return "MSEP-" + (metaspaceName.length() > 2 ? metaspaceName.substring(0, 2) : metaspaceName) + "-";
    }

}
