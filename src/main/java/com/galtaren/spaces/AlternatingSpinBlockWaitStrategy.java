/*
 * Disruptor wait strategy that waits for the cursor to reach a sequence by alternating two phases.
 * The first is a busy spin, bounded first by a number of tries and then by a time budget. The
 * second is a short timed block on a condition. The cycle repeats until the cursor catches up, and
 * then the strategy busy-waits on any dependent sequences. signalAllWhenBlocking wakes blocked
 * waiters, taking the lock only when numWaiters shows a thread may be parked. Every wait loop
 * calls checkAlert, so an alert on the barrier ends the wait with an AlertException.
 */
package com.galtaren.spaces;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.util.Util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AlternatingSpinBlockWaitStrategy implements WaitStrategy {
    public static final int DEFAULT_INITIAL_SPIN_TRIES = 600;
    public static final long DEFAULT_SPINNING_NANOS = 5000;
    public static final long DEFAULT_BLOCKING_NANOS = 1000;
    private final Lock lock = new ReentrantLock();
    private final Condition processorNotifyCondition = lock.newCondition();
    private final long spinningNanos, blockingNanos;
    private final int spinTries;
    /**
     * Count of threads inside waitForBlocking; volatile so signalAllWhenBlocking can read it
     * without the lock and skip locking when it is zero.
     */
    private volatile int numWaiters = 0;

    public AlternatingSpinBlockWaitStrategy() {
        this(DEFAULT_INITIAL_SPIN_TRIES, DEFAULT_SPINNING_NANOS, DEFAULT_BLOCKING_NANOS);
    }

    public AlternatingSpinBlockWaitStrategy(int spinTries, long spinningNanos, long blockWaitingNanos) {
        if (spinTries < 0) {
            throw new IllegalArgumentException("Argument should zero or a positive number");
        }
        if (spinningNanos < 0) {
            throw new IllegalArgumentException("Argument should zero or a positive number");
        }
        if (blockWaitingNanos < 0) {
            throw new IllegalArgumentException("Argument should zero or a positive number");
        }
        this.spinTries = spinTries;
        this.spinningNanos = spinningNanos;
        this.blockingNanos = blockWaitingNanos;
    }


    @Override
    public long waitFor(long sequence, Sequence cursor, Sequence[] dependents, SequenceBarrier barrier)
            throws AlertException, InterruptedException {
        long availableSequence;
        // Fast path: if the cursor is already at or past the requested sequence, neither spinning
        // nor blocking happens.
        if ((availableSequence = cursor.get()) < sequence) {
            do {
                availableSequence = waitForSpinning(sequence, cursor, barrier);
                if (availableSequence >= sequence) {
                    break;
                }
                availableSequence = waitForBlocking(sequence, cursor, barrier);
            } while (availableSequence < sequence);
        }


        // Even when the cursor is ready, the value returned is the lowest dependent sequence once
        // it reaches the target, so a consumer waits for the stages it follows. With no dependents
        // the cursor value is returned.
        if (0 != dependents.length) {
            while ((availableSequence = Util.getMinimumSequence(dependents)) < sequence) {
                barrier.checkAlert();
            }
        }


        return availableSequence;
    }

    private long waitForSpinning(long sequence, Sequence cursor, SequenceBarrier barrier) throws AlertException, InterruptedException {
        int counter = spinTries;
        long availableSequence;
        while ((availableSequence = cursor.get()) < sequence) {
            // With spinTries of 600, this loop reads the cursor up to 601 times and checks alerts
            // 600 times before falling through to the timed spin.
            if (counter-- <= 0) {
                break;
            }
            barrier.checkAlert();
        }
        if (availableSequence < sequence) {
            long startNanoTime = System.nanoTime();
            while ((availableSequence = cursor.get()) < sequence) {
                // Timed spin: keeps polling until spinningNanos (5000 by default) have passed
                // since the count-based spin ended.
                if ((System.nanoTime() - startNanoTime) >= spinningNanos) {
                    break;
                }
                barrier.checkAlert();
            }
        }
        return availableSequence;
    }

    private long waitForBlocking(long sequence, Sequence cursor, SequenceBarrier barrier) throws AlertException, InterruptedException {
        long availableSequence;
        lock.lock();
        try {
            // Counted under the lock before the cursor is rechecked. Because awaitNanos is timed,
            // a signal that arrives too early costs at most blockingNanos (1000 ns by default)
            // before the caller spins again.
            ++numWaiters;
            if ((availableSequence = cursor.get()) < sequence) {
                barrier.checkAlert();
                processorNotifyCondition.awaitNanos(blockingNanos);
            }
        } finally {
            // Rereads the cursor in finally, so the caller gets the latest value whether the wait
            // timed out, was signalled or was skipped. If checkAlert throws or the thread is
            // interrupted, the count is still decremented and the lock released.
            availableSequence = cursor.get();
            --numWaiters;
            lock.unlock();
        }
        return availableSequence;
    }

    @Override
    @Deprecated
    public long waitFor(long sequence, Sequence cursor, Sequence[] dependents, SequenceBarrier barrier, long timeout,
            TimeUnit sourceUnit) throws AlertException, InterruptedException {
        // Timed waiting is not offered; only the four-argument waitFor works.
        throw new UnsupportedOperationException();
    }

    @Override
    public void signalAllWhenBlocking() {
        // Skips the lock entirely when no thread is counted as blocking, which keeps the
        // signalling path cheap.
        if (0 != numWaiters) {
            lock.lock();
            try {
                processorNotifyCondition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }
}
