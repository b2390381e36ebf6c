package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.lmax.disruptor.WaitStrategy;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * A configuration class used to capture the configuration associated with a metaspace.
 */
public final class MetaspaceConfig {
    /**
     * Key under which the metaspace implementation class name is looked up; when absent,
     * getMetaspaceClassName falls back to RingBufferBasedMetaspaceV2.
     */
    public static final String METASPACE_CLASS_NAME = "metaspaceClassName";
    /**
     * Numeric settings use -1 to mean "not yet read"; a configured value of -1 is therefore
     * re-parsed on every call.
     */
    private int concurrencyFactor = -1;
    private int bufferSize = -1;
    private int serializationSize = -1;
    private final Properties properties = new Properties();
    private final String name;
    private final MetaspaceConfig parent;
    private ReliabilityLevel reliabilityLevel;
    private String metaspaceClassName;
    private String virtualServerName;
    private String txLogDirLocation;
    private String clusterName;
    private String metaspacePrefix;
    /**
     * Boxed Booleans so that null can mean "not yet read from properties".
     */
    private Boolean dbPerNamespace;
    private Boolean notificationSenderEnabled;
    private Boolean publishMetrics;
    private Boolean txnLoggingEnabled;
    private String throttleLevels;
    private String throttleTimeouts;

    private static Log logger = LogFactory.getLog(MetaspaceConfig.class);
    private Class<? extends WaitStrategy> waitStrategyClass;
    private int batchObjectCount = -1;
    private Boolean isReadOnly;
    private Boolean enableCaching;
    private int cacheInitSize = -1;
    private Class<? extends CacheManager> cacheManagerClass;
    private Class<? extends ExceptionCallback> exceptionCallback;

    /**
     * Parent properties are copied first so that entries in props override inherited ones. The
     * copy happens once, so later changes to the parent are not seen here.
     */
    public MetaspaceConfig(String name, Map<String, String> props, MetaspaceConfig parent) {
        if (name == null) {
            throw new NullPointerException("metaspace name cannot be null");
        }
        this.name = name;
        this.parent = parent;
        // A null parent makes this the global config (see isGlobalConfig).
        if (parent != null) {
            properties.putAll(parent.properties);
        }
        if (props != null) {
            properties.putAll(props);
        }
    }

    /**
     * Returns a waitstrategy class configured for the metaspace. If the config is unavailable, it
     * returns {@link AlternatingSpinBlockWaitStrategy}.
     * 
     * @return the wait strategy class configured for this metaspace
     */
    public Class<? extends WaitStrategy> getWaitStrategyClass() {
        // Resolved once and cached; after the first call, changing the "waitStrategy" property has
        // no effect.
        if (waitStrategyClass == null) {
            String className = properties.getProperty("waitStrategy", AlternatingSpinBlockWaitStrategy.class.getName());
            try {
                // Unchecked cast: a loadable class that does not implement WaitStrategy is not
                // rejected here and only fails when it is used as one.
                waitStrategyClass =
                        (Class<? extends WaitStrategy>) Class.forName(className);
            } catch (ClassNotFoundException ex) {
                logger.error("Error loading the class: " + className + " for waitStrategy", ex);
                waitStrategyClass = AlternatingSpinBlockWaitStrategy.class;
            }
        }
        return waitStrategyClass;
    }
    
    /**
     * Returns the exception callback class, configured for a metaspace.
     * 
     * @return the exception callback for the metaspace
     */
    public Class<? extends ExceptionCallback> getExceptionCallbackClass() {
        // Cached after the first lookup, like the wait strategy; a missing class falls back to
        // DefaultExceptionCallback.
        if (exceptionCallback == null) {
            String className = properties.getProperty("exceptionCallback", DefaultExceptionCallback.class.getName());
            try {
                exceptionCallback =
                        (Class<? extends ExceptionCallback>) Class.forName(className);
            } catch (ClassNotFoundException ex) {
                logger.error("Error loading the class: " + className + " for waitStrategy", ex);
                exceptionCallback = DefaultExceptionCallback.class;
            }
        }
        return exceptionCallback;
    }

    /**
     * @return the txnLoggingEnabled
     */
    public boolean isTxnLoggingEnabled() {
        // Any value other than "true" (case-insensitive) parses as false; an absent key defaults
        // to true.
        if (txnLoggingEnabled == null) {
            txnLoggingEnabled = Boolean.parseBoolean(properties.getProperty("txnLoggingEnabled", "true"));
        }
        return txnLoggingEnabled;
    }

    /**
     * @return the serialization size
     */
    public int getSerializationSize() {
        // A non-numeric value throws NumberFormatException on every call, because the field stays
        // -1.
        if (serializationSize == -1) {
            serializationSize = Integer.parseInt(properties.getProperty("serializationSize", "8192"));
        }
        return serializationSize;
    }
    
    public int getBatchObjectCount() {
        if (batchObjectCount == -1) {
            batchObjectCount = Integer.parseInt(properties.getProperty("batchObjectCount", "6"));
        }
        return batchObjectCount;
    }

    public String getThrottleLevels() {
        if (throttleLevels == null) {
            // An absent key yields an empty string rather than null, so the lookup is done only
            // once.
            throttleLevels = properties.getProperty("throttleLevels", "");
        }
        return throttleLevels;
    }

    public String getThrottleTimeouts() {
        if (throttleTimeouts == null) {
            throttleTimeouts = properties.getProperty("throttleTimeouts", "");
        }
        return throttleTimeouts;
    }

    public String getMetaspaceClassName() {
        if (metaspaceClassName == null) {
            // The default is used only when the key is absent from both this config and the parent
            // it copied.
            metaspaceClassName = properties.getProperty(METASPACE_CLASS_NAME, RingBufferBasedMetaspaceV2.class.getName());
        }
        return metaspaceClassName;
    }

    public Boolean getDbPerNamespace() {
        if (dbPerNamespace == null) {
            dbPerNamespace = Boolean.parseBoolean(properties.getProperty("dbPerNamespace", "false"));
        }
        return dbPerNamespace;
    }

    public String getMetaspacePrefix() {
        if (metaspacePrefix == null) {
            metaspacePrefix = properties.getProperty("metaspacePrefix", "");
        }
        return metaspacePrefix;
    }

    public Boolean isNotificationSenderEnabled() {
        // Read from the "enableNotifications" key, not a key matching the method name.
        if (notificationSenderEnabled == null) {
            notificationSenderEnabled = Boolean.parseBoolean(properties.getProperty("enableNotifications", "true"));
        }
        return notificationSenderEnabled;
    }

    public Boolean getPublishMetrics() {
        if (publishMetrics == null) {
            publishMetrics = Boolean.parseBoolean(properties.getProperty("publishMetrics", "true"));
        }
        return publishMetrics;
    }

    /**
     * Retrieves the bufferSize configuration from the {@link #properties}. The default value is 2048.
     */
    public int getBufferSize() {
        if (bufferSize == -1) {
            bufferSize = Integer.parseInt(properties.getProperty("bufferSize", "2048"));
        }
        return bufferSize;
    }

    /**
     * Retrieves the concurrencyFactor configuration from the {@link #properties}. The default value is 2.
     */
    public int getConcurrencyFactor() {
        if (concurrencyFactor == -1) {
            concurrencyFactor = Integer.parseInt(properties.getProperty("concurrencyFactor", "2"));
        }
        return concurrencyFactor;
    }

	/**
	 * Defaults to true when the "readOnly" key is absent.
	 */
	public boolean isReadOnly() {
		if (isReadOnly == null) {
			isReadOnly = Boolean.parseBoolean(properties.getProperty("readOnly", "true"));
		}
		return isReadOnly;
	}
	
	public boolean isCachingEnabled() {
		if (enableCaching == null) {
			enableCaching = Boolean.parseBoolean(properties.getProperty("enableCaching", "false"));
		}
		return enableCaching;
	}

	/**
	 * Defaults to 500 when the "cacheInitSize" key is absent; like the other numeric settings, -1
	 * means "not yet read".
	 */
	public int getCacheInitSize() {
		if (cacheInitSize == -1) {
			cacheInitSize = Integer.parseInt(properties.getProperty("cacheInitSize", "500"));
		}
		return cacheInitSize;
	}
	
	/**
	 * Resolved once and cached; a missing class falls back to DefaultCacheManager.
	 */
	public Class<? extends CacheManager> getCacheManagerClass() {
		if (cacheManagerClass == null) {
			String className = properties.getProperty("cacheManagerClass", DefaultCacheManager.class.getName());
			try {
				cacheManagerClass = (Class<? extends CacheManager>) Class.forName(className);
			}
			catch (ClassNotFoundException ex) {
				logger.error("Error loading the class: " + className + " for cacheManager", ex);
				cacheManagerClass = DefaultCacheManager.class;
			}
		}
		return cacheManagerClass;
	}

    /**
     * @return the txLogDirLocation
     */
    public String getTxLogDirLocation() {
        if (txLogDirLocation == null) {
            // Read from the "txLogLocation" key and defaults to the current working directory.
            txLogDirLocation = properties.getProperty("txLogLocation", ".");
        }
        return txLogDirLocation;
    }

    /**
     * @return the virtualServerName
     */
    public String getVirtualServerName() {
        // No default, so when the key is missing the field stays null and the lookup repeats on
        // each call.
        if (virtualServerName == null) {
            virtualServerName = properties.getProperty("virtualServerName");
        }
        return virtualServerName;
    }

    /**
     * Add a property/attribute to this config object after the config is created.
     * 
     * @param key The key of the property/attribute
     * @param value The value of the property/attribute
     */
    public void addProperty(String key, String value) {
        // Changes only this config; child configs already copied the properties when they were
        // built.
        properties.put(key, value);
    }

    /**
     * Add a property/attribute to this config object after the config is created. The key and value hence created will
     * only be added if the key doesn't exist in the properties.
     * 
     * @param propName The key of the property/attribute
     * @param propValue The value of the property/attribute
     */
    public void addPropertyIfMissing(String propName, String propValue) {
        if (properties.getProperty(propName) == null) {
            properties.put(propName, propValue);
        }
    }

    /**
     * Returns the reliability level that a Metaspace configured with this config would have.
     * 
     * @return ReliabilityLevel object
     */
    public ReliabilityLevel getReliabilityLevel() {
        if (reliabilityLevel != null) {
            return reliabilityLevel;
        }
        String rl = properties.getProperty("reliabilityLevel");
        if (rl != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ReliabilityLevel
            // constant.
            reliabilityLevel = ReliabilityLevel.valueOf(rl);
        }
        else if (parent != null) {
            reliabilityLevel = parent.getReliabilityLevel();
        }
        else {
            reliabilityLevel = ReliabilityLevel.PRIMARY_RELIABILITY;
        }
        return reliabilityLevel;
    }

    /**
     * Returns the name of the metaspace for which this particular configuration applies.
     * 
     * @return the name of the metaspace for which this config applies
     */
    public String getName() {
        return name;
    }

    /**
     * Returns an unmodifiable view of the properties which contain the name-value pairs of this config.
     * 
     * @return the properties associated with this config
     */
    public Map getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Checks if this config is the global config, i.e. a config without a parent.
     * 
     * @return true if this is the global {@link MetaspaceConfig} and false otherwise
     */
    public boolean isGlobalConfig() {
        return (parent == null);
    }

    /**
     * Returns the parent config object or null if the current object is a global config.
     * 
     * @return the parent {@link MetaspaceConfig} object from which the stated objects properties are fetched
     */
    public MetaspaceConfig getParentConfig() {
        return parent;
    }

    /**
     * Same lookup order as getReliabilityLevel: own properties, then the parent; null when neither
     * has a value, in which case the lookup repeats on each call.
     */
    public String getClusterName() {
        if (clusterName != null) {
            return clusterName;
        }
        clusterName = properties.getProperty("cluster", null);
        if (clusterName == null && parent != null) {
            clusterName = parent.getClusterName();
        }
        return clusterName;
    }

}
