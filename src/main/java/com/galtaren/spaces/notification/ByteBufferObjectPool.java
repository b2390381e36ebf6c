package com.galtaren.spaces.notification;

import com.galtaren.commons.ObjectPool;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This is an in memory byte buffer object pool using ArrayBlockingQueue.
 *
 */
public class ByteBufferObjectPool implements ObjectPool<ByteBuffer> {

    //Size of pool. This is set in the initialize method.
    private int poolSize = 8 << 10;  //8192
    //The blocking queue
    private ArrayBlockingQueue<ByteBuffer> allObjectPool;
    private static Log logger = LogFactory.getLog(ByteBufferObjectPool.class);

    /**
     * Use initialize method before using the pool
     */
    private volatile boolean poolInitialized;

    //Holder pattern
    private static class HOLDER {

        /**
         * Created when getInstance first loads the holder class, so creation is lazy and thread
         * safe without locking.
         */
        private static ByteBufferObjectPool INSTANCE = new ByteBufferObjectPool();
    }

    private ByteBufferObjectPool() {
    }

    /**
     * Pool uses Holder pattern to return the same pool
     *
     * @return ByteBufferObjectPool using Holder pattern
     */
    public static ByteBufferObjectPool getInstance() {
        return HOLDER.INSTANCE;
    }

    /**
     * Initialize pool with poolSize. We do not have any automatic expansion of this pool. Borrowing from an empty
     * pool returns null. Each byte buffer is of size messageSize
     *
     * @param poolSize the size of the pool
     * @param messageSize the maximum message size
     */
    public void initialize(final int poolSize, final int messageSize) {

        // Calling initialize again replaces the queue, and buffers borrowed before that are then
        // offered into the new queue.
        synchronized (this) {
            this.poolSize = poolSize;
            logger.info("ByteBufferObjectPool->initialize() initializing pool with size: " + poolSize);
            // The queue capacity equals the pool size, so extra returned buffers are dropped
            // silently by offer.
            allObjectPool = new ArrayBlockingQueue<ByteBuffer>(poolSize);
            for (int i = 0; i < poolSize; i++) {
                // Heap buffers are used, so array() works on them in sendNotification.
                ByteBuffer buffer = ByteBuffer.allocate(messageSize);
                allObjectPool.offer(buffer);
            }
            poolInitialized = true;
        }
    }

    /**
     * This method gets a byte buffer object from the allObjectPool and returns it
     *
     * @return ByteBuffer in its initial state, or null if the pool is empty
     */
    @Override
    public ByteBuffer borrowObject() {

        // Callers must run initialize first; the volatile flag makes the ready state visible
        // across threads.
        if (poolInitialized == false) {
            throw new RuntimeException("ByteBufferObjectPool has not been initialized");
        }

        // poll does not block; it returns null when every buffer is borrowed.
        return allObjectPool.poll();
    }

    /**
     * This method returns an object back to the pool
     *
     * @param object the object
     */
    @Override
    public void returnObject(final ByteBuffer object) {
        if (poolInitialized == false) {
            throw new RuntimeException("ByteBufferObjectPool has not been initialized");
        }

        // clear resets position and limit for the next borrower; the old bytes stay but get
        // overwritten.
        object.clear();
        allObjectPool.offer(object);
    }

    /**
     * Return true if pool has been initialized
     *
     * @return boolean
     */
    public boolean isPoolInitialized() {
        return poolInitialized;
    }

    /**
     * Return the current configured pool Size
     *
     * @return the pool size
     */
    public int getPoolSize() {
        return poolSize;
    }

}
