package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * single node cache manager, to hold all meta space caches
 */
public class SpacesGlobalCacheManager {

    /**
     * Process-wide registry of cache managers, keyed by metaspace name.
     */
    private static Log logger = LogFactory.getLog(SpacesGlobalCacheManager.class);
    private SpacesGlobalCacheManager() {}
    private static SpacesGlobalCacheManager instance = new SpacesGlobalCacheManager();
    private ConcurrentHashMap<String, CacheManager> allMetaspaceCache;

    {
        // A concurrent map lets registration and display reads run on different threads without
        // external locking.
        allMetaspaceCache = new ConcurrentHashMap<>();
    }

    public static SpacesGlobalCacheManager getInstance() {
        return instance;
    }

    /**
     * registers a cache manager for a metaspace
     * @param metaspaceName
     * @param cacheManager
     */
    public void registerCacheManger(String metaspaceName, CacheManager cacheManager) {
        logger.info("REGISTERING CACHE MANAGER FOR METASPACE: "+ metaspaceName);
        // A second registration for a name replaces the first one and is only logged, so the
        // earlier manager is dropped.
        CacheManager cachedManger = allMetaspaceCache.put(metaspaceName, cacheManager);
        if (cachedManger != null) {
            logger.error("Another cacheManager has been attempted to be added for the same metaspace. This is EXTREMELY CRITICAL");
        }
    }

    /**
     *  Gets the cache manger for the metaspace
     * @param metaspaceName
     */
    public CacheManager getCacheManger(String metaspaceName) {
        // Returns null if no manager is registered for the name; every call logs a warning.
        logger.warn("This is only supposed to be called for display purposes, getting metaspace cache" + metaspaceName);
        return allMetaspaceCache.get(metaspaceName);
    }


    /**
     * get information about all the registered caches
     * <b>You should not use this for any operational logic gathering/gluing, This is only intented for Display Purposes</b>
     * @return
     */
    public List<CacheInfo> getAllCacheInfo() {
        logger.warn("This is only supposed to be called for display purposes, getting all metaspace caches");
        List<CacheInfo> allInfo = new ArrayList<CacheInfo>();
        // Sizes are read one manager at a time while others may change, so the list is not a
        // consistent snapshot.
        for(Map.Entry<String, CacheManager> current : allMetaspaceCache.entrySet()) {
            allInfo.add(new CacheInfo(current.getKey(),current.getValue().getSize()));
        }
        return allInfo;
    }



    /**
     * POJO to expose cache information of a single metaspace
     */
    public static class CacheInfo {
        /**
         * Immutable pair of metaspace name and cached entity count.
         */
        private String metaspaceName;
        private int cacheEntityCount;

        public CacheInfo(String metaspaceName, int cacheEntityCount) {
            this.metaspaceName = metaspaceName;
            this.cacheEntityCount = cacheEntityCount;
        }

        public String getMetaspaceName() {
            return metaspaceName;
        }

        public int getCacheEntityCount() {
            return cacheEntityCount;
        }
    }


}
