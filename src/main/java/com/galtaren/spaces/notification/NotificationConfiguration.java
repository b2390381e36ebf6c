/*
 * Holds the notification subsystem's settings as one lazily filled singleton. initializeProps
 * copies a Properties set into an internal table, and each getter parses its key from that table
 * on its first call, caching the result in a field until the next initializeProps clears every
 * cache through reset. Missing keys fall back to built-in defaults, so getters also work before
 * initialization. Numeric getters use Integer.parseInt, so a malformed value throws
 * NumberFormatException to the caller and leaves the field null, and the next call parses again.
 */
package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.Properties;

public class NotificationConfiguration implements Configuration
{
    private Log log = LogFactory.getLog(NotificationConfiguration.class);

    /**
     * Each cached field below is null until its getter first reads it. Null is the only "not yet
     * read" marker, so a getter whose lookup yields null, such as getCluster with no key, repeats
     * the lookup on every call.
     */
    private String            virtualHostName;
    private String            userName;
    private String            password;
    private String            cluster;
    private String            ipaddress;
    private Integer           port;
    private String            driverClassName;
    private TransportConfiguration transportConfig;
    /**
     * Accumulates every key passed to any initializeProps call and is only ever added to, so a key
     * left out of a later set keeps its earlier value.
     */
    private final Properties  properties                        = new Properties();
    private Integer           bufferSize;
    private Integer           messageSize;
    private String            messageSerializationType;
    private Integer           numberOfSenders;
    private Integer           numberOfQueueSets;
    private Boolean           senderEnabled;
    private String            notificationServerName;
    private String            exchangeName;
    private String            queueSetNameBase;

    private Integer           connectionHeartBeatIntervalSeconds;
    private Integer           connectionMaxRetry;
    private Integer           connectionRetryDelayMilliseconds;
    private String[]          handlerGroups;
    private String[]          listenerHandlerGroups;


    private Integer exceptionSleepInterval;
    private Integer channelPrefetchCount;
    
    
    /**
     * Private so that the holder below creates the only instance.
     */
    private NotificationConfiguration()
    {

    }

    /**
     * Holder idiom: the JVM initializes INSTANCE once, when getInstance first touches this class,
     * with no explicit locking.
     */
    private static class NotificationHolder
    {
        private static NotificationConfiguration INSTANCE = new NotificationConfiguration();
    }

    public static NotificationConfiguration getInstance()
    {
        return NotificationHolder.INSTANCE;
    }

    /**
     * reset runs before putAll so that no getter keeps a value parsed from the previous set. A
     * null argument makes putAll throw NullPointerException, which is logged; the caches are
     * already cleared by then, so getters read the earlier table again.
     */
    public void initializeProps(Properties props)
    {
        try
        {
            // Clearing the cache makes getters reread the merged values, also those read before
            // the first initialization.
            if(properties.size() > 0)
            {
                // Logged only when an earlier call added keys, so the first initialization is
                // silent.
                log.info("Reinitializing NotificationConfiguration");
            }
            reset();
            properties.putAll(props);
        }
        catch (Exception ex)
        {
            log.error("Error: reading from properties, Configuration may not be complete.", ex);
        }
    }

    /**
     * Must list every cached field, because one left out would keep serving its old value after
     * reinitialization.
     */
    private void reset()
    {
        bufferSize                          = null;
        messageSerializationType            = null;
        virtualHostName                     = null;
        userName                            = null;
        password                            = null;
        cluster                             = null;
        ipaddress                           = null;
        messageSize                         = null;
        port                                = null;
        driverClassName                     = null;
        numberOfSenders                     = null;
        numberOfQueueSets                   = null;
        exchangeName                        = null;
        queueSetNameBase                    = null;
        connectionHeartBeatIntervalSeconds  = null;
        connectionMaxRetry                  = null;
        connectionRetryDelayMilliseconds    = null;
        handlerGroups                       = null;
        listenerHandlerGroups               = null;
        senderEnabled                       = null;
        notificationServerName              = null;
        exceptionSleepInterval              = null;
        channelPrefetchCount                = null;
    }

    public Integer getPort()
    {
        if (port == null)
        {
            // Example: notification.port=5672 gives 5672, and an absent key gives 8888.
            port = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_PORT, "8888"));
        }
        return port;
    }

    public String getIpaddress()
    {
        if (ipaddress == null)
        {
            // Read from the notification.group key, not from a key named after the address.
            ipaddress = properties.getProperty(NotificationConstants.NOTIFICATION_GROUP, "225.4.5.5");
        }
        return ipaddress;
    }

    public String getDriverClassName()
    {
        if (driverClassName == null)
        {
            // The default names the transport implementation class used when
            // notification.driverClass is absent.
            driverClassName = properties.getProperty(NotificationConstants.NOTIFICATION_DRIVER_CLASS, "com.galtaren.spaces.notification.rabbitmq.RabbitMQNotificationTransport");
        }
        return driverClassName;
    }

    public TransportConfiguration getTransportConfiguration()
    {
        return transportConfig;
    }

    public Integer getBufferSize()
    {
        if (bufferSize == null)
        {
            bufferSize = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_BUFFER_SIZE, "8192"));
        }
        return bufferSize;
    }

    public Integer getMessageSize()
    {
        if (messageSize == null)
        {
            messageSize = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_MESSAGE_SIZE, "8192"));
        }
        return messageSize;
    }

    public String getMessageSerializationType()
    {
        if (messageSerializationType == null)
        {
            messageSerializationType = properties.getProperty(NotificationConstants.NOTIFICATION_MESSAGE_SERIALIZATIONTYPE, "JSON");
        }
        return messageSerializationType;
    }

    public Integer getNumberOfSenders()
    {
        if (numberOfSenders == null)
        {
            numberOfSenders = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_NUMBER_OF_SENDERS, "8"));
        }
        return numberOfSenders;
    }

    public Integer getNumberOfQueueSets()
    {
        if (numberOfQueueSets == null)
        {
        numberOfQueueSets = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_NUMBER_OF_QUEUE_SETS, "4"));
        }
        return numberOfQueueSets;
    }

    public Boolean getSenderEnabled()
    {
        if (senderEnabled == null)
        {
            // parseBoolean is true only for "true" in any letter case, so "yes" or "1" give false,
            // while an absent key gives true.
            senderEnabled = Boolean.parseBoolean(properties.getProperty(NotificationConstants.NOTIFICATION_SENDER_ENABLED, "true"));
        }
        return senderEnabled;
    }

    public String getVirtualServerName()
    {
        if (notificationServerName == null)
        {
            // Reads the NOTIFICATION_VSN key into the notificationServerName field; the getter,
            // field and key names all differ.
            notificationServerName = properties.getProperty(NotificationConstants.NOTIFICATION_VSN, "");
        }
        return notificationServerName;
    }

    public String getExchangeName()
    {
        if (exchangeName == null)
        {
            // Derived rather than read: the database prefix property plus "X", so prefix "prod"
            // gives "prodX". The queue-set base below uses the same prefix with "Q", so both names
            // change together.
            exchangeName = properties.getProperty("Database.mongodb.prefix","")+"X";
        }
        return exchangeName;
    }

    public String getQueueSetNameBase()
    {
        if (queueSetNameBase == null)
        {
            queueSetNameBase = properties.getProperty("Database.mongodb.prefix","")+"Q";
        }
        return queueSetNameBase;
    }

    public String getVirtualHostName()
    {
        if (virtualHostName == null)
        {
            virtualHostName = properties.getProperty(NotificationConstants.NOTIFICATION_VIRTUAL_HOST_NAME, "Trading");
        }
        return virtualHostName;
    }
    public String getUserName()
    {
        if (userName == null)
        {
            userName = properties.getProperty(NotificationConstants.NOTIFICATION_USER_NAME, "notifyuser");
        }
        return userName;
    }
    public String getPassword()
    {
        if (password == null)
        {
            password = properties.getProperty(NotificationConstants.NOTIFICATION_PASSWORD, "PASSWORD_PLACEHOLDER");
        }
        return password;
    }
    public String getCluster()
    {
        if (cluster == null)
        {
            // No default: returns null when the key is absent, and because null is also the cache
            // marker, every call repeats the lookup.
            cluster = properties.getProperty(NotificationConstants.NOTIFICATION_CLUSTER, null);
        }
        return cluster;
    }

    /**
     * Heartbeat interval, retry count and retry delay default to 30 seconds, 30 retries and 1000
     * ms. These getters only parse the values; applying them is left to the caller.
     */
    public Integer getConnectionHeartBeatIntervalSeconds()
    {
        if (connectionHeartBeatIntervalSeconds == null)
        {
            connectionHeartBeatIntervalSeconds = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_CONNECTION_HEART_BEAT_INTERVAL_SECONDS, "30"));
        }
        return connectionHeartBeatIntervalSeconds;
    }
    public Integer getConnectionMaxRetry()
    {
        if (connectionMaxRetry == null)
        {
            connectionMaxRetry = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_CONNECTION_MAX_RETRY, "30"));
        }
        return connectionMaxRetry;
    }
    public Integer getConnectionRetryDelayMilliseconds()
    {
        if (connectionRetryDelayMilliseconds == null)
        {
            connectionRetryDelayMilliseconds = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_CONNECTION_RETRY_DELAY_MILLI_SECONDS, "1000"));
        }
        return connectionRetryDelayMilliseconds;
    }
    
    public String[] getHandlerGroups()
    {
        if (handlerGroups == null)
        {
            // Splits on single spaces: "STP Email" gives {"STP","Email"}, and two adjacent spaces
            // yield an empty entry between the names. Callers get the cached array itself, so
            // changing it changes what later calls return.
            handlerGroups = properties.getProperty(NotificationConstants.NOTIFICATION_HANDLER_GROUPS, "").split(" ");
        }
        return handlerGroups;
    }

    public String[] getListenerHandlerGroups()
    {
        if (listenerHandlerGroups == null)
        {
			// Parsed the same way as getHandlerGroups, from its own key.
			listenerHandlerGroups = properties.getProperty(NotificationConstants.NOTIFICATION_LISTENER_HANDLER_GROUPS, "").split(" ");
        }
         return listenerHandlerGroups ;
    }
    
	@Override
	public Integer getExceptionSleepInterval() {
		if(exceptionSleepInterval==null)
		{
			exceptionSleepInterval = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_EXCEPTION_SLEEPINTERVAL_MILLI_SECONDS, "500"));
		}
		return exceptionSleepInterval;
	}

	@Override
	public Integer getChannelPrefetchCount() {
		if(channelPrefetchCount==null)
		{
	// The default prefetch count is 10.
	channelPrefetchCount = Integer.parseInt(properties.getProperty(NotificationConstants.NOTIFICATION_CHANNEL_PREFETCH_COUNT, "10"));				
		}
		return channelPrefetchCount;
	}
  
}
