package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.serialize.ByteBufferInputStream;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializerFactory;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Base for transports: holds the config, ring buffer and serialization handler, and sends
 * notifications through a pooled byte buffer. Subclasses set sender and receiver.
 */
public abstract class BaseNotificationTransport implements NotificationTransport {

    protected int port;
    protected InetAddress inetAddress;
    protected Configuration config;
    protected Sender sender;
    protected Receiver receiver;
    protected Ringbuffer ringbuffer;
    protected SerializationHandler sh;
    private Log log = LogFactory.getLog(BaseNotificationTransport.class);

    /**
     * Initialize the transport with its configuration and serialization handler
     *
     * @param configuration the configuration set for this transport
     * @param ringbuffer ring buffer
     */
    public void init(final Configuration configuration, final Ringbuffer ringbuffer) {
        this.config = configuration;
        this.port = this.config.getPort();
        this.ringbuffer = ringbuffer;
        // The configured serialization type must match a SerializerFactory.Type constant name
        // exactly, or valueOf throws IllegalArgumentException.
        sh = SerializerFactory.getHandlerForType(SerializerFactory.Type.valueOf(configuration.getMessageSerializationType()));

    }

    /**
     * Serializes the notification and sends it through the sender. The pooled buffer is returned afterwards.
     *
     * @param notification send this notification
     * @throws Exception if a failure happens
     */
    @Override
    public void sendNotification(final Notification notification) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Sending " + notification);
        }

        // The transport start time is stamped before serialization, so the metric includes
        // serialization cost.
        notification.getPerformanceMetrics().setTransportStartTime(System.currentTimeMillis());

        ByteBuffer buffer = serialize(notification);
        try {

            // The whole backing array is sent, not only the bytes written up to the buffer
            // position, so the receiver must find the message end itself.
            sender.send(notification, buffer.array());

        } finally {
            if (buffer != null) {
                // The buffer always goes back to the pool, even if the send fails, so a failed
                // send does not drain the pool.
                ByteBufferObjectPool.getInstance().returnObject(buffer);
            }
        }
    }

    /**
     * Takes an object, serializes, & return a byte buffer
     *
     * @param obj the object
     * @return a pooled byte buffer holding the serialized object
     * @throws Exception if failure happens
     */
    public ByteBuffer serialize(final Object obj) throws Exception {

        //Using object pool to get a byte buffer
        ByteBuffer bb = ByteBufferObjectPool.getInstance().borrowObject();

        // The pool returns null when it is empty; a null buffer reaches the serializer here.
        try {
            sh.serializeObject(obj, bb);
        } catch (Exception ex) {
            //If serialization failed, we should return this buffer back to the pool
            ByteBufferObjectPool.getInstance().returnObject(bb);
            // The buffer has already been returned to the pool, so the caller gets nothing to
            // release on failure.
            throw ex;
        }
        // The caller owns the returned buffer and must return it to ByteBufferObjectPool once
        // done.
        return bb;
    }

    /**
     * Take a byte buffer and returns the de-serialized object.
     *
     * @param buffer the serialized object
     * @return a notification object
     * @throws Exception if failure happens
     */
    public Notification<ByteBuffer> deSerialize(final ByteBuffer buffer) throws Exception {

        if (buffer == null) {
            throw new NullPointerException("buffer is null");
        }

        Notification<ByteBuffer> notificationObj = new Notification<ByteBuffer>();
        // The handler fills a fresh Notification whose data is a newly allocated 8192-byte buffer.
        return (Notification<ByteBuffer>) sh.deserializeObject(notificationObj, new ByteBufferInputStream(buffer), true);
    }

    /**
     * Method to close the enabled sender and receiver
     */
    @Override
    public void close() {
        // Only enabled endpoints are closed; a disabled or unset sender or receiver is left alone.
        if ((sender != null) && (sender.isEnabled())) {
            sender.close();
        }
        if ((receiver != null) && (receiver.isEnabled())) {
            receiver.close();
        }
        log.info("close done");
    }

    @Override
    public void setUpReceiver() {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public Sender getSender() {
        return sender;
    }

    @Override
    public Receiver getReceiver() {
        return receiver;
    }
}
