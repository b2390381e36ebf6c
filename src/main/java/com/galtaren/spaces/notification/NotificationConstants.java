/*
 * String constants for the notification subsystem: the property keys that
 * NotificationConfiguration looks up, handler names, and identifiers for the notification flow.
 * All are public static final Strings, so the compiler inlines them into the classes that use
 * them, and changing a value means recompiling those classes.
 */
package com.galtaren.spaces.notification;

public class NotificationConstants
{
    //notification properties name
    public static final String NOTIFICATION_PORT                                   = "notification.port";
    /**
     * A properties file must contain the key strings, not the constant names, and lookups are
     * case-sensitive.
     */
    public static final String NOTIFICATION_GROUP                                  = "notification.group";
    public static final String NOTIFICATION_BUFFER_SIZE                            = "notification.bufferSize";
    public static final String NOTIFICATION_MESSAGE_SERIALIZATIONTYPE              = "notification.messageSerializationType";
    public static final String NOTIFICATION_MESSAGE_SIZE                           = "notification.messageSize";
    public static final String NOTIFICATION_VIRTUAL_HOST_NAME                      = "notification.virtualHostName";
    public static final String NOTIFICATION_USER_NAME                              = "notification.username";
    public static final String NOTIFICATION_PASSWORD                               = "notification.password";
    public static final String NOTIFICATION_NUMBER_OF_SENDERS                      = "notification.numberOfSenders";
    public static final String NOTIFICATION_NUMBER_OF_QUEUE_SETS                   = "notification.numberOfQueueSets";
    public static final String NOTIFICATION_CONNECTION_HEART_BEAT_INTERVAL_SECONDS = "notification.connectionHeartBeatIntervalSeconds";
    public static final String NOTIFICATION_CONNECTION_MAX_RETRY                   = "notification.connectionMaxRetry";
    public static final String NOTIFICATION_CONNECTION_RETRY_DELAY_MILLI_SECONDS   = "notification.connectionRetryDelayMilliseconds";
    public static final String NOTIFICATION_SWITCH_OVER_DELAY_MILLI_SECONDS        = "notification.switchOverDelayMilliseconds";
    /**
     * This key ends in "MS", and the prefetch key below drops "channel", so neither key string
     * matches its constant's name.
     */
    public static final String NOTIFICATION_EXCEPTION_SLEEPINTERVAL_MILLI_SECONDS  = "notification.exceptionSleepIntervalMS";
    public static final String NOTIFICATION_CHANNEL_PREFETCH_COUNT                 = "notification.prefetchCount";
    public static final String NOTIFICATION_CLUSTER                                = "notification.cluster";
    public static final String NOTIFICATION_DRIVER_CLASS                           = "notification.driverClass";
    public static final String NOTIFICATION_HANDLER_GROUPS                         = "notification.handlerGroups";
    public static final String NOTIFICATION_LISTENER_HANDLER_GROUPS                = "notification.listenerHandlerGroups";
    
	//Notification Handler name
    public static final String NOTIFICATION_HANDLER_NAME_STP                       = "STP";
    public static final String NOTIFICATION_HANDLER_NAME_GM                        = "GM";
    public static final String NOTIFICATION_HANDLER_NAME_CREDIT                    = "Credit";
    public static final String NOTIFICATION_HANDLER_NAME_MIS                       = "MIS";
    public static final String NOTIFICATION_HANDLER_NAME_EMAIL                     = "Email";
    public static final String NOTIFICATION_HANDLER_NAME_DONOTHING                 = "DoNothing";
    public static final String NOTIFICATION_HANDLER_NAME_TRADE_TICKER              = "TradeTicker";
    public static final String NOTIFICATION_HANDLER_NAME_DEALORDER_PERSISTENCE     = "DealOrderPersistence";
    public static final String NOTIFICATION_HANDLER_NAME_AUTH_TOKEN                = "AuthToken";
    
	//Notification Flow
    public static final String NOTIFICATION_EVENT                       = "NOTIFICATION.EVENT";
    public static final String NOTIFICATION_OBJECT_SERIALIZATION_VIEW   = "NOTIFICATION.OSV";
   
    /**
     * Unlike the dotted keys above, these two keys are upper case with underscores and must be
     * written exactly that way.
     */
    public static final String NOTIFICATION_SENDER_ENABLED              = "NOTIFICATION_SENDER_ENABLED";
    public static final String NOTIFICATION_VSN                         = "NOTIFICATION_VSN";
    
    /**
     * Uses hyphens rather than dots, unlike the other flow identifiers.
     */
    public static final String NOTIFICATION_OBJECT_VERSION = "NOTIFICATION-OBJ-VER";  
    public static final String NOTIFICATION_IGNORE = "NOTIFICATION.IGNORE";  
}
