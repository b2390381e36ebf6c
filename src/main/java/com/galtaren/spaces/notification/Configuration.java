package com.galtaren.spaces.notification;

/**
 * This interface captures the configuration that is used by Ringbuffer, its handlers & its processors.
 * Some of these parameters should be tuned for performance.
 *
 */
public interface Configuration {

    /**
     * Get the transport Configuration
     * @return transport configuration
     */
    TransportConfiguration getTransportConfiguration();

    /**
     * Get the driver class name
     * @return driver class name
     */
    String getDriverClassName();

    /**
     * Get the port
     * @return port
     */
    Integer getPort();

    /**
     * Get the IP address
     * @return IP address
     */
    String getIpaddress();

    /**
     * Get the statically configured buffer's size and ring buffer's size
     * @return buffer size
     */
    Integer getBufferSize();

    /**
     * Get the maximum size of the messages that we can expect.
     * @return size of ByteBuffer
     */
    Integer getMessageSize();

    /**
     * Get the type of message serialization to use.
     * @return json or bson type
     */
    String getMessageSerializationType();

    /**
     * Get the number of senders. (producers)
     * @return number of senders
     */
    Integer getNumberOfSenders();

    /**
     * Get the number of queue sets.
     * @return number
     */
    Integer getNumberOfQueueSets();

    /**
     * Returns true if we will create senders for sending notification.
     * @return true if we are publishing notifications
     */
    Boolean getSenderEnabled();

    /**
     * Gets the virtual server name.
     *
     * @return virtual server name
     */
    String getVirtualServerName();

    /**
     * Gets the virtual host.
     *
     * @return virtualhost
     */
    String getVirtualHostName();

    /**
     * Get the exchange name
     *
     * @return exchange name
     */
    String getExchangeName();

    /**
     * Queue base name
     * @return queue base name
     */
    String getQueueSetNameBase();

    /**
     *
     * Gets the user name.
     *
     */
    String getUserName();

    /**
     * Gets the password.
     */
    String getPassword();

    /**
     * Gets the cluster name.
     *
     * @return the cluster
     */
    String getCluster();

    /**
     * Get the connection heart beat interval in seconds.
     *
     * @return interval in seconds.
     */
    Integer getConnectionHeartBeatIntervalSeconds();

    /**
     * Get the maximum number of times an automatic connection retry
     * should be attempted.
     *
     * @return the maximum number of attempts
     */
    Integer getConnectionMaxRetry();

    /**
     * Get the number of milliseconds to wait before each retry.
     *
     * @return the number of milliseconds to wait
     */
    Integer getConnectionRetryDelayMilliseconds();

    /**
     * Get a list of handler groups that should be active.
     *
     * @return list of active handler groups
     */
    String [] getHandlerGroups();

    /**
     * Get a list of listener handler groups that should be active.
     *
     * @return list of active listener handler groups
     */
    String [] getListenerHandlerGroups();

    /**
     * Get the sleep interval for handling exception
     * by the handler invoker.
     *
     * @return the interval
     */
    Integer getExceptionSleepInterval();

    /**
     * Get the prefetch count.
     *
     * @return the channel prefetch count
     */
    Integer getChannelPrefetchCount();
}
