package com.galtaren.spaces.concurrent;

import com.galtaren.spaces.MetaspaceException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class will serve as future object provided by spaces operations which is performed in a
 * asynchronous way. It allows user to wait for the single or multiple activities performed by the
 * spaces
 */
public class DefaultSpaceFuture implements Future, InternalFuture  {

    // Used to complete the future object. It is counted down only once during whole lifecycle
    protected final CountDownLatch isDone = new CountDownLatch(1);
    // used by clients to cancel the current activity
    private final AtomicBoolean isCancelled = new AtomicBoolean();
    // Flag to check if the operation is completed with all or part failures.
    private final AtomicBoolean exception = new AtomicBoolean(false);
    // used to build the cause of the error.
    private List<ExceptionInfo> exceptionList;

    /**
     * @return boolean, true if the work is completed (regardless of exception such as failure or
     * timeout, etc), false otherwise.
     */
    @Override
    public boolean isDone() {
        // The latch starts at one, so zero means setDone has run.
        return isDone.getCount() == 0L;
    }

    /**
     * Idempotent: later calls see a zero count and do nothing. The check and the countDown are not
     * atomic, but an extra countDown on a zero latch has no effect.
     */
    public void setDone() {
        if (!isDone()) {
            isDone.countDown();
        }
    }

    /**
     * This method is used to wait indefinitely until this operation is completed
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    public void await() throws TimeoutException, MetaspaceException, InterruptedException {
        isDone.await();

        // Like the timed await, recorded exceptions are reported once the operation is done.
        if (exception.get()) {
            throw new MetaspaceException("Error happened, please check for the exceptionList by calling getExceptions()");
        }
    }

    /**
     * This method is used to wait until this operation is completed or until the {@code interval} is
     * passed
     * @param interval duration in which to wait
     * @param timeUnit timeUnit to be used
     * @throws TimeoutException      if timeout
     * @throws MetaspaceException if any error happens
     */
    @Override
    public void await(long interval, TimeUnit timeUnit) throws TimeoutException, MetaspaceException, InterruptedException {
        // A timeout is checked first, so an unfinished operation throws TimeoutException even if
        // errors were already added.
        if (!isDone.await(interval, timeUnit)) {
            throw new TimeoutException();
        }

        // The details are only available from getExceptions; this exception carries no cause.
        if (exception.get()) {
            throw new MetaspaceException("Error happened, please check for the exceptionList by calling getExceptions()");
        }
    }

    @Override
    public List<ExceptionInfo> getExceptions() {
        // Null until the first addException call.
        return exceptionList;
    }

    @Override
    public boolean isException() {
        return exception.get();
    }

    /**
     * The activity currently under execution can be cancelled after this call.
     */
    @Override
    public void cancel() {
        // Only sets the flag; the running activity must poll isCancelled to stop.
        isCancelled.set(true);
    }

    @Override
    public boolean isCancelled() {
        return isCancelled.get();
    }

    @Override
    public void addException(String id, String nameSpace, Throwable throwable) {
        // The flag is set before the list is created, so a reader may see isException true while
        // the list is still null or empty. The list is not synchronized, so concurrent adds need
        // outside coordination.
        this.exception.set(true);

        if (exceptionList == null) {
            exceptionList = new ArrayList<>();
        }

        exceptionList.add(new ExceptionInfo(id, nameSpace, throwable));
    }
}
