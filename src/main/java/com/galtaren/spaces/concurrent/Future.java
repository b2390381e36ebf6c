package com.galtaren.spaces.concurrent;

import com.galtaren.spaces.MetaspaceException;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This interface will serve as future object provided by spaces operations which is performed in a
 * asynchronous way. It allows user to wait for the single or multiple activities performed by the
 * spaces
 */
public interface Future {

    /**
     * @return boolean, true if the work is completed (regardless of exception such as failure or
     * timeout, etc), false otherwise.
     */
    boolean isDone();

    /**
     * Return true if the current operation raised an exception
     * @return boolean flag which is true when the operation raises error
     */
    boolean isException();

    /**
     * Used to cancel the execution request
     */
    void cancel();

    /**
     * flag used to check if the operation is cancelled
     * @return true if it is cancelled else false. This flag can be queried even after the execution
     * finished. so use isDone() to get the completion state before calling this method.
     */
    boolean isCancelled();

    /**
     * This method is used to wait indefinitely until this operation is completed
     * @throws TimeoutException      if timeout
     * @throws MetaspaceException if any error happens
     * @throws InterruptedException if interrupted while waiting
     */
    void await() throws TimeoutException, MetaspaceException, InterruptedException;

    /**
     * This method is used to wait until this operation is completed or until the {@code duration} is
     * passed
     * @param duration duration in which to wait
     * @param timeUnit timeUnit to be used
     * @throws TimeoutException      if timeout
     * @throws MetaspaceException if any error happens
     */
    public void await(long duration, TimeUnit timeUnit) throws TimeoutException, MetaspaceException, InterruptedException;

    /**
     * Returns the errors raised during the operation, or null if there were none.
     * @return a list of ExceptionInfo objects
     */
    List<ExceptionInfo> getExceptions();

    /**
     * Holds an error raised for an id and namespace.
     */
    public static class ExceptionInfo {

        /**
         * All three values may be null; nothing is checked here.
         */
        private String id;
        private String namespace;
        private Throwable exception;

        public ExceptionInfo(String id, String namespace, Throwable exception) {
            this.id = id;
            this.namespace = namespace;
            this.exception = exception;
        }

        public String getId() {
            return id;
        }

        public String getNamespace() {
            return namespace;
        }

        public Throwable getException() {
            return exception;
        }
    }
}
