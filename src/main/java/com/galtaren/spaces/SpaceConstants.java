/*
 * Names the string keys for metaspace, virtual server, storage, caching and transaction log
 * settings, together with two numeric defaults that SpaceValueEvent uses when sizing its ring
 * buffer entries.
 */
package com.galtaren.spaces;

public class SpaceConstants {

    /**
     * Each constant holds the literal key text, so changing a value changes the key at every use,
     * while the constant name can be renamed through its callers.
     */
    public static final String METASPACE_CONCURRENCY_FACTOR = "concurrencyFactor";
    public static final String METASPACE_BUFFERSIZE = "bufferSize";
    public static final String METASPACE_RELIABILITYLEVEL = "reliabilityLevel";
    public static final String METASPACE_CLUSTER = "cluster";
    public static final String METASPACE_DB_NAMESPACE = "dbPerNamespace";
    public static final String METASPACE_DB_PER_COLLECTION = "dbPerCollectionStrategy";
    public static final String METASPACE_SERIALIZATIONSIZE = "serializationSize";
    public static final String METASPACE_NOTIFICATION_SENDER_ENABLED = "enableNotifications";
    public static final String METASPACE_SHORTCIRCUIT_FUTURE = "shortCircuitFuture";
    public static final String METASPACE_PUBLISHMETRICS = "publishMetrics";
    public static final String METASPACE_WAITSTRATEGY = "waitStrategy";
    public static final String METASPACE_PREFIX = "metaspacePrefix";
    public static final String METASPACE_THROTTLE_LEVELS = "throttleLevels";
    public static final String METASPACE_THROTTLE_TIMEOUTS = "throttleTimeouts";
    public static final String METASPACE_READ_FROM_SECONDARY = "readFromSecondary";
    public static final String METASPACE_BATCH_OBJECT_COUNT = "batchObjectCount";
    public static final String VIRTUAL_SERVER_NAME = "virtualServerName";
    public static final String VIRTUAL_SERVER_TYPE = "virtualServerType";
    public static final String MONGODB_PREFIX = "mongodb.prefix";
    public static final String SERVER_URL = "IDC.Server.URL";
    public static final String TXLOG_DIR_LOCATION = "txLogLocation";
    public static final String READ_ONLY = "readOnly";
    public static final String ENABLE_CACHING = "enableCaching";
    public static final String CACHE_INIT_SIZE = "cacheInitSize";
    public static final String CACHE_MANAGERCLASS = "cacheManagerClass";
    public static final String SPACES_WORFKLOW_ENABLED = "spacesWorkflowEnabled";

    /**
     * Serialization size given to each record when SpaceValueEvent is built from an object count
     * alone, so the default entry holds 16 records sized 8192.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Record slots in a SpaceValueEvent made by its no-argument constructor, which is also what
     * EVENT_FACTORY produces.
     */
    public static final int DEFAULT_SPACE_EVENT_COUNT = 16; 
    
    /**
     * Declared after the numeric defaults but part of the same set of metaspace keys.
     */
    public static final String METASPACE_TXN_LOGGING_ENABLED = "txnLoggingEnabled";
    public static final String METASPACE_EXCEPTION_CALLBACK = "exceptionCallback";
    
}
