/*
 * Connects to a RabbitMQ cluster and builds, for each routing key number from 1 to the configured
 * queue set count, one channel plus a set of durable queues (one per handler group) bound to a
 * direct exchange. The queue-set-name-to-channel map and its fair read-write lock are handed to
 * the sender and receiver, so all three share the same channels. start must run first: it loads
 * configuration into static fields, creates the consumer thread pool the connection uses, then
 * calls init. When the connection or any of its channels shuts down unexpectedly,
 * shutdownCompleted holds the write lock, rotates the node list and rebuilds everything on a new
 * connection.
 */
package com.galtaren.spaces.notification.rabbitmq;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.notification.BaseNotificationTransport;
import com.galtaren.spaces.notification.Configuration;
import com.galtaren.spaces.notification.Notification;
import com.galtaren.spaces.notification.NotificationTransport;
import com.galtaren.spaces.notification.NotificationUtil;
import com.galtaren.spaces.notification.Ringbuffer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registers itself as shutdown listener on the connection and on every channel, so any unexpected
 * loss reaches shutdownCompleted.
 */
public class RabbitMQNotificationTransport extends BaseNotificationTransport
        implements NotificationTransport, ShutdownListener {

    private static final Log LOG = LogFactory.getLog(RabbitMQNotificationTransport.class);

    /**
     * Slept while the write lock is held, so sender and receiver threads needing the read lock can
     * block for at least this long during a switch-over.
     */
    private static final int SWITCH_OVER_DELAY_MILLISEC = 30000;

    /**
     * Map of queue set name and channel.<br>
     * readWriteLock is used for consumerThreadPool to allow multiple consumer threads to access simultaneously and for
     * sync saccess for connection switch over events
     */
    private final Map<String, Channel> queueSetNameChannelMap = new HashMap<String, Channel>();
    /**
     * Fair mode, so waiting threads get the lock roughly in arrival order; the same lock instance
     * is given to the sender and receiver.
     */
    private final ReentrantReadWriteLock queueSetNameChannelMapReadWriteLock = new ReentrantReadWriteLock(true);

    private Connection connection;
    /**
     * Static, so these settings are shared by every instance of the class; getConfiguration
     * overwrites this default from the configuration.
     */
    private static boolean senderEnabled = true;
    /**
     * Set only by setUpReceiver; shutdownCompleted reads it to decide whether to rebuild the
     * receiver after a switch-over.
     */
    private static boolean listenerEnabled = false;

    /**
     * Passed to newConnection as the consumer executor, so consumer callbacks run on these
     * threads.
     */
    private ExecutorService consumerThreadPool;
    /**
     * Preference order for connecting; rotated in place on each switch-over.
     */
    private static Address[] clusterNodeAddresses;
    /**
     * Volatile so sender and receiver threads calling isConnectionSwitchingOver see the change
     * without holding the lock.
     */
    private volatile boolean connectionSwitchingOver = false;

    private static String virtualHostName;
    private static String userName;
    private static String password;
    private static String exchangeName;
    private static String queueSetNameBase;
    private static int numberOfSenders;
    private static int numberOfQueueSets;
    private static String[] handlerGroups;
    private static String cluster;
    private static Integer connectionHeartBeatIntervalSeconds;
    private static Integer connectionMaxRetry;
    private static Integer connectionRetryDelayMilliseconds;
    private static Integer channelPrefetchCount;

    @Override
    public void start(Configuration configuration, Ringbuffer ringbuffer) {
        // super.init comes first because getConfiguration reads the inherited config field.
        super.init(configuration, ringbuffer);
        getConfiguration(config);
        // The pool is built before init because getConnection hands it to the connection factory;
        // numberOfQueueSets is at least 1 by now, so the pool size is valid.
        this.consumerThreadPool = Executors.newFixedThreadPool(numberOfQueueSets, new ThreadFactory() {
            private volatile int threadNum;

            @Override
            public Thread newThread(Runnable r) {
                threadNum++;
                // Threads are named RMQ1, RMQ2 and so on, in creation order.
                return new Thread(r, "RMQ" + threadNum);
            }
        });
        init();
    }

    /**
     * Rebuilds the map under the write lock for routing keys 1..n; an early return leaves the map
     * partly filled and skips sender setup, while finally still unlocks.
     */
    private void init() {
        getConnection();
        // All connection attempts failed: the map and sender are left as they were.
        if (this.connection == null) {
            return;
        }
        try {
            queueSetNameChannelMapReadWriteLock.writeLock().lock();
            // Drops channels from any previous connection, so only channels of the current one
            // remain.
            queueSetNameChannelMap.clear();

            String queueSetName;
            int numberOfQueueSets = getNumberOfQueueSets();
            Channel channel;
            // Keys start at 1 to match the 1..n range produced by constructRoutingKeyNumber, and
            // each channel number equals its routing key.
            for (int routingKeyNumber = 1; routingKeyNumber <= numberOfQueueSets; routingKeyNumber++) {
                // create channel
                channel = getChannel(routingKeyNumber);
                if (channel == null) {
                    LOG.error("Failed to get a channel for consumer channel with routing key " + routingKeyNumber);
                    return;
                }
                // create queue set for the channel
                queueSetName = setUpQueueSet(channel, routingKeyNumber);
                if (queueSetName == null) {
                    LOG.error("Failed to set up queueSet for channel " + routingKeyNumber);
                    return;
                }
                // add it to the map
                queueSetNameChannelMap.put(queueSetName, channel);
            }
        } finally {
            queueSetNameChannelMapReadWriteLock.writeLock().unlock();
        }
        // Setting up publishers
        if (senderEnabled) {
            // Runs after the lock is released; each init, including one during a switch-over,
            // replaces the sender.
            setUpSender();
        }
    }

    /**
     * Copies the configuration into the static fields and builds one log line, with the password
     * masked; zero or negative sender and queue set counts become 1, so a configured 0 is logged
     * as an error and used as 1.
     */
    private void getConfiguration(Configuration configuration) {
        senderEnabled = configuration.getSenderEnabled();
        String msg = (senderEnabled ? "" : "Not ") + "sending notifications ";
        virtualHostName = configuration.getVirtualHostName();
        msg += "virtualHostName='" + virtualHostName + "' ";
        userName = configuration.getUserName();
        msg += "userName='" + userName + "' ";
        password = configuration.getPassword();
        msg += "password='****' ";
        exchangeName = configuration.getExchangeName();
        msg += "exchangeName='" + exchangeName + "' ";
        numberOfSenders = configuration.getNumberOfSenders();
        if (numberOfSenders <= 0) {
            LOG.error("Invalid numberOfSenders " + numberOfSenders + " resetting to 1");
            numberOfSenders = 1;
        }
        msg += "numberOfSenders=" + numberOfSenders + " ";
        numberOfQueueSets = configuration.getNumberOfQueueSets();
        if (numberOfQueueSets <= 0) {
            LOG.error("Invalid numberOfQueueSets " + numberOfQueueSets + " resetting to 1");
            numberOfQueueSets = 1;
        }
        msg += "numberOfQueueSets=" + numberOfQueueSets + " ";
        queueSetNameBase = configuration.getQueueSetNameBase();
        msg += "queueSetNameBase='" + queueSetNameBase + "' ";
        handlerGroups = configuration.getHandlerGroups();
        msg += "handlerGroups='";
        for (String handlerGroup : handlerGroups) {
            msg += handlerGroup + " ";
        }
        msg = msg.trim() + "' ";
        cluster = configuration.getCluster();
        // Must run before the log line below, because it fills clusterNodeAddresses.
        setClusterAddresses();
        msg += "RabbitMQ cluster='" + getHostsAndPorts(clusterNodeAddresses) + "' ";
        connectionHeartBeatIntervalSeconds = configuration.getConnectionHeartBeatIntervalSeconds();
        msg += "connectionHeartBeatIntervalSeconds=" + connectionHeartBeatIntervalSeconds + " ";
        connectionMaxRetry = configuration.getConnectionMaxRetry();
        msg += "connectionMaxRetry=" + connectionMaxRetry + " ";
        connectionRetryDelayMilliseconds = configuration.getConnectionRetryDelayMilliseconds();
        msg += "connectionRetryDelayMilliseconds=" + connectionRetryDelayMilliseconds + " ";
        channelPrefetchCount = configuration.getChannelPrefetchCount();
        msg += "channelPrefetchCount=" + channelPrefetchCount + " ";
        LOG.info("RabbitMQ configuration parameters: " + msg);
    }

    /**
     * Joins addresses as "host:port" separated by spaces, for example "h1:5672 h2:5673"; null
     * gives an empty string.
     */
    private String getHostsAndPorts(Address[] addresses) {
        String s = "";
        if (addresses != null) {
            for (Address addr : addresses) {
                s += addr.getHost() + ":" + addr.getPort() + " ";
            }
        }
        return s.trim();
    }

    private void setClusterAddresses() {
        try {
            // Semicolons are accepted as separators by turning them into commas first, so
            // "a:5672;b:5673" yields two addresses; on a parse failure the field keeps its
            // previous value.
            clusterNodeAddresses = Address.parseAddresses(cluster.replace(';', ','));
        } catch (Exception e) {
            LOG.error("Invalid cluster='" + cluster + "'");
            return;
        }
        int numNodes = clusterNodeAddresses.length;
        if (numNodes == 0) {
            LOG.error("Invalid cluster='" + cluster + "'");
            return;
        } else if (numNodes == 1) {
            // A single node is accepted with only a warning; rotation then does nothing.
            LOG.warn("Unsupported Configuration: No RabbitMQ cluster, only a single server is configured, cluster='"
                    + cluster + "'");
        }
    }

    private void rotateClusterNodeAddresses() {
        if (clusterNodeAddresses.length < 2) {
            return;
        }
        // Arrays.asList is a view backed by the array, so rotating by -1 shifts it in place: [A,
        // B, C] becomes [B, C, A], and B is tried first next time.
        Collections.rotate(Arrays.asList(clusterNodeAddresses), -1);
    }

    private void setUpSender() {
        // The sender gets the same map and lock, so it sees the channels rebuilt by a later
        // switch-over.
        this.sender = new RabbitMQSender(queueSetNameChannelMap, queueSetNameChannelMapReadWriteLock,
                exchangeName, this);
        LOG.info("Setting up notification publishers done");
    }

    @Override
    public void setUpReceiver() {
        // Marks the receiver for rebuilding after a switch-over; this runs again inside
        // shutdownCompleted, which replaces the receiver.
        listenerEnabled = true;
        String[] listenerHandlerGroups = config.getListenerHandlerGroups();
        String msg = "";
        for (String serverHandlerGroup : listenerHandlerGroups) {
            msg += serverHandlerGroup + " ";
        }
        this.receiver = new RabbitMQReceiver(queueSetNameChannelMap, queueSetNameChannelMapReadWriteLock,
                this, listenerHandlerGroups);
        LOG.info("Setting up notification listeners, listenerHandlerGroups='" + msg.trim() + "' done");
    }

    public boolean isConnectionSwitchingOver() {
        return this.connectionSwitchingOver;
    }

    public String getQueueSetNameBase() {
        return queueSetNameBase;
    }

    public int getNumberOfQueueSets() {
        return numberOfQueueSets;
    }

    public String constructQueueSetName(int routingKeyNumber) {
        // For example, base "q." and key 3 give "q.3".
        return queueSetNameBase + routingKeyNumber;
    }

    private String getRoutingKeyFromQueueSetName(String queueSetName) {
        // Reverses constructQueueSetName: "q.3" yields "3", the same string used as the binding
        // key in setUpQueueSet.
        return queueSetName.substring(queueSetNameBase.length());
    }

    /**
     * gets routing key number for a notification
     *
     * @param notification notification
     * @return routing key number
     */
    public int constructRoutingKeyNumber(Notification notification) throws NumberFormatException {
        // basically gets a consistent distribution
        int hashedCorrelationId = notification.getCorrelationId().hashCode();
        // We cannot use any number for routing key, it has to be a range starting from 1
        // The remainder is taken before the sign, as Math.abs of the lowest int stays negative.
        return Math.abs(hashedCorrelationId % numberOfQueueSets) + 1;
    }

    /**
     * Gets a connection for a cluster of RabbitMQ server addresses <br>
     * Assumption: there is at least one RabbitMQ server node available, it will be the connected if multiple nodes are
     * configured
     */
    private void getConnection() {
        // Tries up to connectionMaxRetry times, sleeping delay times the attempt number after each
        // IOException: with 1000 ms and 3 retries, it waits 1000, 2000 and 3000 ms before logging
        // the error. A retry count of 0 or less makes no attempt at all.
        ConnectionFactory cFactory = new ConnectionFactory();
        cFactory.setRequestedHeartbeat(connectionHeartBeatIntervalSeconds);
        cFactory.setVirtualHost(virtualHostName);
        cFactory.setUsername(userName);
        cFactory.setPassword(password);
        String failureMsg = "fail to get connection to '" + getHostsAndPorts(clusterNodeAddresses) + "'";
        for (int retry = 1; retry <= connectionMaxRetry; retry++) {
            try {
                // The client tries the addresses in array order, so the first reachable node in
                // the rotated list wins.
                this.connection = cFactory.newConnection(this.consumerThreadPool, clusterNodeAddresses);
            } catch (IOException e) {
                LOG.warn(failureMsg + ", retry count " + retry);
                try {
                    Thread.sleep(connectionRetryDelayMilliseconds * retry);
                } catch (InterruptedException e1) {
                    LOG.info(failureMsg + ", interrupted");
                    return;
                }
                continue;
            }
            if (this.connection != null && this.connection.isOpen()) {
                LOG.info("user '" + userName + "' connected to " + this.connection.getAddress().getHostAddress()
                        + ":" + this.connection.getPort() + " virtual host " + virtualHostName);
                // Only an open connection gets the listener; this is what later triggers
                // shutdownCompleted.
                this.connection.addShutdownListener(this);
                return;
            }
        }
        LOG.error(failureMsg + ", exhausted " + connectionMaxRetry + " attempts");
    }

    /**
     * @return channel, null if there is a problem
     */
    private Channel getChannel(int requestedChannelNumber) {
        // getting channel from the connection
        Channel channel;
        // The channel number requested is the routing key number, so channel N carries queue set
        // N.
        if (this.connection == null) {
            LOG.error("null connection!");
            return null;
        }
        String channelInfo = "channel " + requestedChannelNumber + " from connection "
                + this.connection.getAddress().getHostAddress() + ":" + this.connection.getPort();
        String failureMsg = "fail to create " + channelInfo;
        for (int retry = 1; retry <= connectionMaxRetry; retry++) {
            try {
                channel = this.connection.createChannel(requestedChannelNumber);
                // basicQos limits how many unacknowledged deliveries the broker pushes to this
                // channel at once.
                channel.basicQos(channelPrefetchCount);
            } catch (IOException e) {
                LOG.warn(failureMsg + ", retry count " + retry);
                try {
                    Thread.sleep(connectionRetryDelayMilliseconds * retry);
                } catch (InterruptedException e1) {
                    LOG.info(failureMsg + ", interrupted");
                    return null;
                }
                continue;
            }
            // Uses the same linearly growing retry delay as getConnection.
            if (channel != null && channel.isOpen()) {
                LOG.info("created " + channelInfo);
                channel.addShutdownListener(this);
                return channel;
            }
        }
        LOG.error(failureMsg + ", exhausted " + connectionMaxRetry + " attempts");
        return null;
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        // A shutdown event that arrives while a switch-over is running returns here instead of
        // starting a second one.
        if (this.connectionSwitchingOver) {// no need, already in the process here
            LOG.info("switch over in progress, not starting another one");
            return;
        }

        boolean connectionShutDown = false;
        String msg = "";
        Connection con;
        Object reference = cause.getReference();
        Object reason = cause.getReason();
        // A hard error means the whole connection closed and the reference is the Connection;
        // otherwise the reference is the Channel that closed.
        if (cause.isHardError()) {
            con = (Connection) reference;
            connectionShutDown = true;
            // make sure for the intended connection
            int existingPortNum = this.connection.getPort();
            int shuttingPortNum = con.getPort();
            String existingConnectionAddress = this.connection.getAddress().getHostAddress();
            String shuttingConnectionAddress = con.getAddress().getHostAddress();
            // A connection whose host or port differs from the current one, such as an older
            // connection, is ignored.
            if (existingPortNum != shuttingPortNum
                    || !existingConnectionAddress.equalsIgnoreCase(shuttingConnectionAddress)) {
                if (LOG.isDebugEnabled()) {
                    LOG.info("Ignoring switch over, mismatch connection info, " + "existing: "
                            + existingConnectionAddress + ":" + existingPortNum + " shutting down: "
                            + shuttingConnectionAddress + ":" + shuttingPortNum);
                }
                return;
            }
        } else { // channel shut down
            Channel chan = (Channel) reference;
            con = chan.getConnection();
            msg += "channel " + chan.getChannelNumber() + " of ";
        }
        if (con != null) {
            msg += "connection " + con.getAddress().getHostAddress() + ":" + con.getPort() + " shut down, ";
        }
        String reasonStr = reason.toString();
        String initiatedByApp = "initiated by app, reason='" + reasonStr + "' "
                + shutdownReasonAnalysis(reasonStr);
        // Shutdowns the application started itself are only logged; no switch-over follows.
        if (cause.isInitiatedByApplication()) {
            LOG.info(msg + initiatedByApp);
            return;
        }
        msg += "not " + initiatedByApp;
        // Even a single channel failure leads to a full connection switch-over.
        if (!connectionShutDown) {
            msg += ", even if only channel within the connection is shutdown";
        }
        msg += ", starting connection switch over";
        LOG.warn(msg);

        // when a connection goes down, the code below waits for the tear down (clean up) to happen and then
        // sets up (re-creation of the connection channels) things.
        // if a notification publisher or listener is waiting to pick up the new connection
        // then we have to pause here a bit to let the tearDown do the clean up, then switch cluster node, then
        // setting up (re-create everything) we need to prevent messing around with the new connection once set up hence
        // the readWriteLock
        try {
            // Holding the write lock through the sleep and rebuild blocks every reader until the
            // new setup is complete.
            queueSetNameChannelMapReadWriteLock.writeLock().lock();
            this.connectionSwitchingOver = true;
            // teardown is assumed to happen within this duration
            Thread.sleep(SWITCH_OVER_DELAY_MILLISEC);
            // switch connection, try connecting to the second one in the multiple node cluster
            // in a round robin fashion
            rotateClusterNodeAddresses();
            LOG.info("Cluster in the order of connection preference: " + getHostsAndPorts(clusterNodeAddresses));
            // The old connection is closed, with its channels, before init replaces it; it may
            // still be open when only one of its channels shut down.
            closeConnection();
            // init takes the write lock again; this works because the lock is reentrant and this
            // thread already holds it.
            init();
            // The receiver is rebuilt only if setUpReceiver ran before the failure.
            if (listenerEnabled) {
                setUpReceiver();
            }
        } catch (InterruptedException e) {
            // not much else to do for either normal shut down or when thread is stuck
            LOG.info("Switch over interrupted!");
        } finally {
            // The flag is cleared, even when the switch over failed, before the waiting threads
            // are woken, so that they see the new setup as finished.
            this.connectionSwitchingOver = false;
            // connection is normally dead, wake all the consumers
            // as the setup will happen on a new connection
            synchronized (queueSetNameChannelMap) {
                // Wakes any threads waiting on the map's monitor so they pick up the new channels.
                queueSetNameChannelMap.notifyAll();
            }
            queueSetNameChannelMapReadWriteLock.writeLock().unlock();
        }
        LOG.info("Switch over attempt completed, check the above logs for any problems");
    }

    public String shutdownSignalAnalysis(ShutdownSignalException sig) {
        // Gives the sender and receiver the same reason analysis used when logging shutdowns here.
        return shutdownReasonAnalysis(sig.getReason().toString());
    }

    /**
     * Returns the hint only when both substrings are present; otherwise the empty string adds
     * nothing to the log line.
     */
    private String shutdownReasonAnalysis(String reasonStr) {
        // expecting reply-text code as a msg something like this:
        // "reply-code=406, reply-text=PRECONDITION_FAILED - inequivalent arg 'x-ha-policy'
        // for queue 'sample.queue.example' in vhost 'sample-vhost', class-id=50, method-id=10)}
        if (reasonStr.contains("reply-code=406")
                && reasonStr.contains("PRECONDITION_FAILED - inequivalent arg 'x-ha-policy'" + " for queue")) {
            return "MIRRORED AND NON-MIRRORED QUEUES ARE NOT COMPATIBLE, OLD ONES MUST BE DELETED MANUALLY";
        }
        return "";
    }

    private String setUpQueueSet(Channel channel, int routingKeyNumber) {
        String queueSetName = null;
        try {
            // Declaring the exchange on every channel is harmless, because redeclaring with the
            // same arguments has no effect.
            channel.exchangeDeclare(exchangeName, RabbitMQConstants.EXCHANGE_DIRECT_TYPE, RabbitMQConstants.EXCHANGE_DURABLE);
            queueSetName = constructQueueSetName(routingKeyNumber);
            for (String handlerGroup : handlerGroups) {
                // Queue names are the set name plus the handler group: base "q.", key 2 and groups
                // "A" and "B" give "q.2A" and "q.2B", both bound with routing key "2".
                String queueName = queueSetName + handlerGroup;
                AMQP.Queue.DeclareOk qDeclareOk = channel.queueDeclare(queueName, RabbitMQConstants.QUEUE_DURABLE,
                        RabbitMQConstants.QUEUE_NOT_EXCLUSIVE, RabbitMQConstants.QUEUE_NOT_AUTO_DELETE, null);
                int messageCount = qDeclareOk.getMessageCount();
                channel.queueBind(queueName, exchangeName, "" + routingKeyNumber);
                // The existing message count is logged only when it is nonzero.
                String messageCountStr = (messageCount == 0) ? "" : " " + messageCount
                        + " messages already on the queue";
                LOG.info("queue " + queueName + " with routing key " + routingKeyNumber + " is bound to exchange "
                        + exchangeName + messageCountStr);
            }
        } catch (IOException e) {
            LOG.error("routing key " + routingKeyNumber + " queueSet " + queueSetName, e);
            // Returning null makes init stop; queues already declared before the failure remain.
            return null;
        }
        return queueSetName; // success indicator
    }

    @Override
    public void freeResources() {
        try {
            // close, run in finally, takes this write lock again while it is held, which the
            // reentrant lock allows.
            queueSetNameChannelMapReadWriteLock.writeLock().lock();
            Channel channel = null;
            for (Map.Entry<String, Channel> qc : queueSetNameChannelMap.entrySet()) {
                channel = qc.getValue();
                tearDownQueueSet(qc.getKey(), channel);
            }
            // After the loop the variable holds the last channel iterated, which deletes the
            // exchange; it is null only when the map is empty.
            if (channel != null) {
                LOG.info("Deleting exchange " + exchangeName);
                channel.exchangeDelete(exchangeName);
            } else {
                LOG.info("No channel to delete exchange " + exchangeName);
            }
        } catch (Exception e) {
            LOG.error("Failed to delete exchange " + exchangeName, e);
        } finally {
            close();
            queueSetNameChannelMapReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Unbinds and deletes each handler-group queue of one set; the first failure stops the rest of
     * that set and logs the queue that failed.
     */
    private void tearDownQueueSet(String queueSetName, Channel channel) {
        if (channel == null) {
            return;
        }
        String queueName = "";
        try {
            if (queueSetName == null) {
                throw new IllegalArgumentException("null queueSetName");
            }
            // Recovers the binding key from the name so the unbind matches the bind made in
            // setUpQueueSet.
            String routingKey = getRoutingKeyFromQueueSetName(queueSetName);
            for (String handlerGroup : handlerGroups) {
                queueName = queueSetName + handlerGroup;
                LOG.info("Unbinding and deleting queue " + queueName + " from exchange " + exchangeName
                        + " routing key " + routingKey);
                channel.queueUnbind(queueName, exchangeName, routingKey);
                channel.queueDelete(queueName);
            }
        } catch (Exception e) {
            LOG.error("Failed to tear down queue " + queueName + " of channel " + channel.getChannelNumber(), e);
        }
    }

    @Override
    public void close() {
        // Without a connection the map is left untouched.
        if (connection == null) {
            LOG.info("Null connection, nothing to close");
            return;
        }
        try {
            queueSetNameChannelMapReadWriteLock.writeLock().lock();
            for (Map.Entry<String, Channel> qc : queueSetNameChannelMap.entrySet()) {
                closeChannel(qc.getValue());
            }
        } catch (Exception e) {
            LOG.error("Failed to clear queueSetNameChannelMap", e);
        } finally {
            // In finally, so the map is cleared and the connection dropped even if closing a
            // channel fails.
            queueSetNameChannelMap.clear();
            closeConnection();
            connection = null;
            queueSetNameChannelMapReadWriteLock.writeLock().unlock();
        }
    }

    private void closeChannel(Channel channel) {
        if (channel == null) {
            LOG.info("Null channel, nothing to close");
            return;
        }
        // Reads this.connection, which close has already checked is not null.
        String channelInfo = "channel " + channel.getChannelNumber() + " of connection "
                + this.connection.getAddress().getHostAddress() + ":" + this.connection.getPort();
        LOG.info("Closing " + channelInfo);
        try {
            // Removing the listener before closing keeps this deliberate close from reaching
            // shutdownCompleted.
            channel.removeShutdownListener(this);
            channel.close();
        } catch (AlreadyClosedException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Channel already closed");
            }
        } catch (Exception e) {
            // During a switch-over the old connection is expected to be dead, so these errors are
            // logged only in debug mode.
            if (!isConnectionSwitchingOver() || LOG.isDebugEnabled()) {
                LOG.error(channelInfo, e);
            }
        }
    }

    private void closeConnection() {
        if (connection == null) {
            return;
        }
        // Does not null the field; close does that, while shutdownCompleted lets init overwrite
        // it.
        String connectionInfo = this.connection.getAddress().getHostAddress() + ":" + this.connection.getPort();
        LOG.info("Closing connection " + connectionInfo);
        try {
            this.connection.removeShutdownListener(this);
            this.connection.close();
        } catch (AlreadyClosedException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Connection already closed");
            }
        } catch (Exception e) {
            if (!isConnectionSwitchingOver() || LOG.isDebugEnabled()) {
                LOG.error(connectionInfo, e);
            }
        }
    }

    @Override
    public void shutdown() {
        // The connection is closed before the pool that ran its consumer callbacks is shut down.
        close();
        if (consumerThreadPool != null) {
            LOG.info("Shutting down consumerThreadPool");
            NotificationUtil.threadPoolShutdown(consumerThreadPool);
            consumerThreadPool = null;
        }
        LOG.info("Shutdown completed");
    }
}
