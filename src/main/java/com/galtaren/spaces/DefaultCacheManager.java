/*
 * CacheManager backed by a ConcurrentHashMap. init must run before any other call, because the map
 * and the logger are both created there. init sizes the map from the MetaspaceConfig's cache size
 * and concurrency factor, and put and remove log at debug level.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.concurrent.ConcurrentHashMap;

public class DefaultCacheManager implements CacheManager {

    private ConcurrentHashMap<String, SpaceEntity> cache;
    private int initialCapacity;
    private float loadFactor ;
    private int concurrencyLevel;
    /**
     * Named by init after this cache's metaspace.
     */
    private Log logger;

    public DefaultCacheManager() {
    }

    public void put(String key, SpaceEntity spaceEntity) {
        if(logger.isDebugEnabled())
            logger.debug("Adding element with key" + key);
        cache.put(key, spaceEntity);
    }

    public SpaceEntity get(String key) {
        return cache.get(key);
    }

    public SpaceEntity remove(String key) {
        SpaceEntity se = cache.remove(key);
        if(logger.isDebugEnabled())
            logger.debug("Attempted to remove element with key" + key + " object found in cache: " + (se != null));
        return se;
    }

    public void init(MetaspaceConfig config) {
        logger = LogFactory.getLog("MSC-"+config.getName());
        // The concurrency level is 16 when the factor is below 16, otherwise twice the factor: a
        // factor of 8 gives 16, and a factor of 20 gives 40.
        concurrencyLevel = (config.getConcurrencyFactor() < 16) ? 16
                : (config.getConcurrencyFactor() * 2);
        loadFactor = 0.75f;
        initialCapacity = config.getCacheInitSize();
        cache = new ConcurrentHashMap<String, SpaceEntity>(initialCapacity, loadFactor, concurrencyLevel);        
    }

    public int getSize() {
        return cache.size();
    }

    ConcurrentHashMap<String, SpaceEntity> getCache() {
        return cache;
    }
}
